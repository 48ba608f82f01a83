/*
 * Eases between two values over a duration, and computes points on a quadratic Bezier curve in
 * fixed point.
 */
package ralrarex.android.math;

import ralrarex.android.calc.trig.MathFunc;

public final class Interpolation{
	/**
	 * The progress position/duration is shifted by MathFunc.wave(progress*180) scaled by
	 * step/(100π), then applied to the span from base to target, and the result is clamped between
	 * the two. A negative position gives base, and a position at or past duration gives target.
	 * With step 0, base 0, target 100, duration 10 and position 5, the result is 50.
	 */
	public static float interpolateFloat(float in_base,float in_target,float in_duration,float in_position,float in_step){
		if(in_position<0){
			return in_base;
		}else if(in_position>=in_duration){
			return in_target;
		}else{
			float l_s=in_position/in_duration;
			float d1=3.14159265f*l_s*180/3.14159265f;
			float l_o=(float)MathFunc.wave(d1);
			l_s=l_s+(in_step/( 100*3.14159265f))*l_o;
			float o=in_base+(in_target-in_base)*l_s;
			if(in_base<in_target){
				if(o<in_base){
					o=in_base;
				}
				if(o>in_target){
					return in_target;
				}
			}else{
				if(o>in_base){
					o=in_base;
				}
				if(o<in_target){
					return in_target;
				}
			}
			return o;
		}
	}
	/**
	 * Works like interpolateFloat, but truncates the result toward zero; duration is cast to float
	 * so the progress is not an integer division.
	 */
	public static int interpolateInt(int in_base,int in_target,int in_duration,int in_position,int in_step){
		if(in_position<0){
			return in_base;
		}else if(in_position<in_duration){
			float l_s=in_position/(float)in_duration;
			float l_o=(float)MathFunc.wave(3.14159265f*l_s*180/3.14159265f);
			l_s=l_s+(in_step/( 100*3.14159265f))*l_o;
			int o=(int)(in_base+(in_target-in_base)*l_s);
			if(in_base<in_target){
				if(o<in_base){
					o=in_base;
				}
				if(o>in_target){
					return in_target;
				}
			}else{
				if(o>in_base){
					o=in_base;
				}
				if(o<in_target){
					return in_target;
				}
			}
			return o;
		}else{
			return in_target;
		}
	}
	public static long interpolateLong(long in_base,long in_target,long in_duration,long in_position){
		if(in_position<0){
			return in_base;
		}else if(in_position<in_duration){
			double l_s=in_position/(double)in_duration;
			float l_o=(float)MathFunc.wave(3.14159265f*l_s*180/3.14159265f);
			// The step is fixed at 0 here, so the wave term adds nothing and the result is linear.
			l_s=l_s+((float)0/( 100*3.14159265f))*l_o;
			long o=in_base+(long)((in_target-in_base)*l_s);
			if(in_base<in_target){
				if(o<in_base){
					o=in_base;
				}
				if(o>in_target){
					return in_target;
				}
			}else{
				if(o>in_base){
					o=in_base;
				}
				if(o<in_target){
					return in_target;
				}
			}
			return o;
		}else{
			return in_target;
		}
	}
	// 2次ベジェ曲線上の点（tは0～4096）
	public static int[] bezierPoint(long in_p_x,long in_p_y,long in_preCtrl_x,long in_preCtrl_y,long in_postCtrl_x,long in_postCtrl_y,int in_t,int[] in_c){
		// t runs 0..4096, so the weights sum to 4096² = 16777216 and the division restores scale;
		// t = 2048 gives (p + 2·preCtrl + postCtrl)/4, so 0, 100, 0 gives 50. A passed array is
		// filled and returned; otherwise a new one is made.
		if(in_c==null)in_c=new int[2];
		long l_opposition=4096-in_t;
		in_c[0]=(int)((l_opposition*in_p_x*l_opposition+2L*in_preCtrl_x*in_t*l_opposition+in_t*in_postCtrl_x*in_t)/16777216L);
		in_c[1]=(int)((l_opposition*in_p_y*l_opposition+2L*in_preCtrl_y*in_t*l_opposition+in_t*in_postCtrl_y*in_t)/16777216L);
		return in_c;
	}
}
