package game2;

import app.game.Blueprint;
import app.game.CharacterRecord;
import app.game.Energy;
import app.game.LevelRecord;
import app.scene.BattleScreen;
import app.scene.BattleScreen2;
import app.scene.GameLoop;
import android.graphics.Matrix;

import ralrarex.android.math.Interpolation;
import java.util.Vector;
import ralrarex.android.ui.BaseView;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.scene.BaseScene;

public final class Game extends BaseView {
   public static final int[] defaultIndexes = new int[]{ 0 };
   public static final int COLOR_BLACK = Canvas.rgb(0, 0, 0);
   public static final String GLYPH_LESS = String.valueOf('<');
   public static final String GLYPH_EQUALS = String.valueOf('=');
   public static final String GLYPH_QUESTION = String.valueOf('?');
   public static final String GLYPH_AT = String.valueOf('@');
   public static final String GLYPH_A = String.valueOf('A');

   public SpriteSheet effectSheet;
   public SpriteSheet cardBackSprites;
   public SpriteSheet cardSheet2;
   public SpriteSheet digitSprites;
   public CharacterRecord[] characters;
   public Energy[] beacons;
   public LevelRecord[] levelEntries;
   public Blueprint[] buttons;
   public BattleScreen battleScreen;
   public BattleScreen2 controller;

   /**
    * Each element is an int[] whose slot 0 picks the effect and slot 1 acts as its frame counter.
    * Most kinds draw only while slot 2 is zero or below. Slots 3 and 4 are world positions offset
    * by the scene scroll, except kind 11, which adds x and y, and kind 25, which uses them as
    * given. Unknown kinds draw nothing.
    */
   public final void drawCommands(Canvas g,int x,int y,Vector vt){
	    GameLoop l = GameLoop.getInstance();
	    BaseScene s; 
	    int ms = 0;
	    int ns = 0;
	    // take the scroll offset from the topmost scene of type 2 or 7
	    for(int i=l.sceneCount()-1;i>=0;--i){
	    	s = l.sceneAt(i);
	    	// If no scene of type 2 or 7 is open, the offset stays 0.
	    	if(s.getSceneType() == 2){
	    		ms = battleScreen.scrollX; ns = battleScreen.scrollY;break;
	    	}else if(s.getSceneType() == 7){
	    		ms = controller.scrollX; ns = controller.scrollY; break;
	    	}
	    }
  	    // An element with too few slots for its kind throws; kind 10 reads up to index 9.
  	    for(int i = 0;i < vt.size();i++){
            int[] is = (int[]) vt.elementAt(i);
            if(is[0] == 0) { int xx = is[3] - ms, yy = is[4] - 12 - ns, dy = is[1], k;
	            // The second call swaps the ends and restarts at dy-5, so the lift built over
	            // frames 0 to 4 is undone from frame 5 on.
	            if(dy < 5) k = -Interpolation.interpolateInt(0, 6, 5, dy, 2); else k = -Interpolation.interpolateInt(6, 0, 5, dy - 5, 2);
			    effectSheet.sprites[32].draw(g, xx - 20, yy + 4 + k, effectSheet.image, 0);drawNumberText(g,GLYPH_LESS,is[5],"",xx, k+(yy+4));
	    	}else if(is[0]==1){int xx = is[3] - ms, yy = is[4] - 12 - ns, dy = is[1], k;
	            if(dy < 5) k = -Interpolation.interpolateInt(0, 6, 5, dy, 2); else k = -Interpolation.interpolateInt(6, 0, 5, dy - 5, 2);
			    effectSheet.sprites[92].draw(g, xx - 18, yy + 4 + k, effectSheet.image, 0);	drawNumberText(g,GLYPH_LESS,is[5],"",xx, k+(yy+4));
	    	}else if(is[0]==3){int xx = is[3] - ms, yy = is[4] - Interpolation.interpolateInt(2,10,4,is[1],100) - 2- ns;
	    	    drawNumber(g, is[6], is[5],"",xx, yy,2);
	    	}else if(is[0]==2){int xx = is[3] - ms, yy = is[4] - ns;
	    	    if(is[1]<12)effectSheet.sprites[60].draw(g, xx, yy, effectSheet.image, is[1]);
	    	}else if(is[0] == 4){
	    		drawUnitPortrait(g,(float)(is[3] - ms),(float)(is[4] - ns),is[5]);
	    	}else if(is[0] == 5){
	    		if(is[2]<=0)effectSheet.sprites[is[3]].draw(g,is[5]-ms,is[6]-ns,effectSheet.image,is[1]);
	    	}else if(is[0] == 8){
	    		if(is[2]<=0){int[] ps = new int[2];
	    		int rr = Interpolation.interpolateInt(0, 4096, 20,is[1], 90);
	    		Interpolation.bezierPoint(is[5], is[6], is[5] + (is[7]-is[5])/3, is[6] - 100, is[7], is[8], rr,ps); 
	    		float px = ps[0], py = ps[1];
	    		int r = Interpolation.interpolateInt(255, 10, 10, is[1] - 20, 80);
	    		// Every blended draw is followed by setBlend(0,255,0). If one is dropped, every
	    		// later command inherits the transparency.
	    		g.setBlend(1,r,255-r);
	    		drawSpriteScaled(g,px,py,effectSheet.sprites[is[3]],is[4],100);
	    		g.setBlend(0,255,0);
	    		}
	    	}else if( is[0] == 6){
	    		if(is[2]<=0)drawSpriteScaled(g,is[5]-ms,is[6]-ns,cardBackSprites.sprites[is[3]],is[1],is[7]);
	    	}else if( is[0] == 15){
	    		if(is[2]<=0)drawSpriteScaled(g,is[5]-ms,is[6]-ns,cardSheet2.sprites[is[3]],is[1],is[7]);
	    	}else if(is[0] == 9){int xx = is[3] - ms, yy = is[4] - ns;
	    	    int r = Interpolation.interpolateInt(255, 10, 16, is[1], -80);
	    	    g.setBlend(1,r,255-r);
			    drawUnitPortrait(g, (float) xx, (float) yy, is[5]);
			    g.setBlend(0,255,0);
	    	}else if(is[0] == 7){int r = String.valueOf(is[4]).length() * 8 + 0;int xx = is[3] - ms,
	    	yy = is[4] - Interpolation.interpolateInt(2, 20, 10, is[1], 80) - 2- ns;
	    	 int score = is[5], font = is[6], slen = digitCount((long) score);
    		 // This keeps the centred score clear of the left edge. With r*slen/2 = 40 and xx =
    		 // 30, the test gives -10, so xx becomes 40 and the left edge lands at 0.
    		 if(xx - slen * r / 2 < 12) xx += Math.abs(xx - r * slen / 2);
    		 int alpha = 255;
    		 if(is[1]>=10) alpha = Interpolation.interpolateInt(255, 0, 10, is[1]-10, 80);
    		 // The blend is set and reset under the same alpha test, so the pair always balances.
    		 if(alpha!=255)g.setBlend(1,alpha,255-alpha); drawScore(g,font,(long) score, xx, yy, 34);
    		 if(alpha!=255)g.setBlend(0,255,0);}
	    	else if(is[0] == 12){if(is[2]<=0){String.valueOf(is[4]).length();int xx = is[3] - ms,
	    	yy = is[4] - Interpolation.interpolateInt(2, 20, 10, is[1], 80) - 2- ns;int score = is[5];
    		int r = is[1]<10?Interpolation.interpolateInt(0,255,10,is[1],80):255;
    		if(r!=255)g.setBlend(1,r,255-r); drawNumber(g,25,score,"", xx, yy,34);
    		if(r!=255)g.setBlend(0,255,0);}
    		}else if(is[0] == 13){if(is[2]<=0){int xx = is[3] - ms, yy = is[4] - ns; int  sz,r;
	        if(is[1]>=10){r = Interpolation.interpolateInt(255,0,10,is[1]-10,80);sz=200;}
		    else{sz=Interpolation.interpolateInt(100, 200, 6, is[1], 80);r=255;}
    		if(r!=255)g.setBlend(1,r,255-r); drawSpriteScaled(g,xx,yy,cardSheet2.sprites[30],1,sz);
    		if(r!=255)g.setBlend(0,255,0);}
    		}else if(is[0] == 26){if(is[2]<=0){int xx = is[3] - ms, yy = is[4] - ns, r,score=is[5],slen;
    		r = is[1]>=10?Interpolation.interpolateInt(255,0,10,is[1]-10,80):255;slen = digitCount((long) score);
    		if(r!=255)g.setBlend(1,r,255-r);
    		// The label is centred on an estimated width. For score 3, slen is 1 and xx moves left
    		// 14; the icon follows the digits at xx+6*slen+1.
    		if(score<5){xx = xx -((6*slen+21+1)/2); drawLabeledNumber(g,36,"",score,"",xx,yy,0,1);
    		    cardSheet2.sprites[27].draw(g,xx+6*slen+1,yy-1,cardSheet2.image,0);
    		}else if(score<10){xx = xx -((8*slen+21+1)/2); drawLabeledNumber(g,30,"",score,"",xx,yy,0,1);
    		    cardSheet2.sprites[27].draw(g,xx+6*slen+1,yy+2,cardSheet2.image,0);
    		}else{xx = xx -((9*slen+21+1)/2); drawLabeledNumber(g,30,"",score,"",xx,yy,0,1);
    		    cardSheet2.sprites[27].draw(g,xx+6*slen+1,yy+3,cardSheet2.image,0);
    		}
    		if(r!=255)g.setBlend(0,255,0);}
    		}else if(is[0] == 10){int c = is[1];int xx = is[3] - ms,yy = is[4] - ns;
    		int k = is[5],partA = is[6],partB=is[7], dir = is[8],q = is[9];
    		Matrix m = g.getMatrix();
    		int r = 1;
    		if(dir==1) r = -1;
    		float xEnd = r * 60 + xx, xStart = xx;
    		// The finally block puts back the saved matrix even if drawing throws, so the rotation
    		// never leaks into later commands.
    		try{
		    float xa = Interpolation.interpolateFloat(xStart,xEnd,40.0F,c,0.0F);
		    float ya = Interpolation.interpolateInt(yy,yy - 20,40,c,0) - arcOffset(10.0F,40,c);
		    // The sprite is rotated about its own point, by 60 degrees for dir 2 and 300
		    // otherwise. dir 1 also flips the horizontal travel through r = -1.
		    Matrix mm = new Matrix();mm.postRotate(dir==2?60.0F:300.0F, xa, ya); 
		    mm.postTranslate(0.0F, -20.0F);
            g.setMatrix(mm);
            // A part index of -1 means no part and is passed on as -1.
            int j = partA!=-1?this.buttons[partA].requirementAt(0):-1;
            int o = partA!=-1?this.buttons[partA].requirementAt(1):-1;
            int ww = partB!=-1?this.buttons[partB].requirementAt(0):-1;
    		int alpha = Interpolation.interpolateInt(192, 0, 30,c, 0);
    		if(alpha!=255)g.setBlend(1,alpha,255-alpha);
    		int pose = dir+20;
    		int kind = characters[k].kind;
    		// For q = 100 the last argument is 75.
    		drawCharacter(g,k,xa,ya,pose,0,j,-1,-1,o,ww,-1,-1,-1,-1,-1,q*75/100,-1);
    		if(alpha!=255)g.setBlend(0,255,0);
    		}finally{g.setMatrix(m);}
    		}else if(is[0] == 11){int c = is[1];int xx = is[3] + x, yy = is[4] + y; int q = is[5];
    		effectSheet.sprites[171].drawMirrored(g,xx,yy,effectSheet.image,levelEntries[q].cost,1);
    		// c/4%2 switches between 0 and 1 every four frames, so the top sprite bobs by one
    		// pixel.
    		effectSheet.sprites[200].draw(g,xx,yy - 34 - c/4%2,effectSheet.image,0);
    		}else if(is[0] == 14){if(is[2]<=0){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;
    		 int score = is[5],r = is[6],slen = digitCount((long) score); 
    		 int w = digitSprites.sprites[r].frameRect(0)[2]*2;
    		// The number is centred on twice the digit frame width, then clamped so it starts at x
    		// 12 or more.
    		xx = xx - w*slen/2;
    		if(xx < 12) xx = 12;
    		// ww becomes 10^(slen-1), the place value of the leading digit. For score 345, slen is
    		// 3 and ww is 100, so the loop takes out 3, then 4, then 5.
    		int ww=1;for(int n=0;n<slen-1;n++){ww *= 10;}
    		for(int n=0;n<slen && ww>0;n++){
    			// Digit n appears only once c reaches 2n, so digits show one by one, two frames
    			// apart. Until its turn a digit is skipped without advancing ww, and later digits
    			// wait too because their thresholds are higher.
    			if(c>=(n + 1 - 1)*2){int k=c - (n + 1 - 1)*2;int sv = score / ww;score-=sv * ww;ww/=10;
    			int dy=0;
    			if(k<8)dy=-1;
    			int ab=Interpolation.interpolateInt(100, 200, 4, k, 0);
    			int s2 = Interpolation.interpolateInt(128, 255, 4, k, 0);
    			if(c>=30)s2=Interpolation.interpolateInt(255, 0, 6,c-30, 0);
    		    if(s2!=255)g.setBlend(1,s2,255-s2);drawScaledNumber(g,r,"",sv,"",xx,yy+dy,34,ab);
    		    if(s2!=255)g.setBlend(0,255,0);
    			xx+=w;
    			}
    		}}
    		}else if(is[0] == 16){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;
    		double ia;
    		// Only n = 0, 1, 2 run, so the three pieces head to 0, 90 and 180 degrees. The y reach
    		// is quartered: at 90 degrees the end is yy+31 against x reach 60.
    		for(int n=0;n<3;n++){ia = Math.toRadians(n*90);
    		float 
    		x1 = xx,y1=yy+20,x2 = (float)xx+(float)(60.0*Math.cos(ia)),
    		y2 = (float)(Math.sin(ia)*60.0)/4.0F+(yy+16),
    		ox = (int)((x2-x1)/16.0f*c+x1),
    		oy = (int)((y2-y1)/16.0f*c+y1);
    		// From frame 16 a second, lower hop starts with its own counter and fades out.
    		int cc = c>=16?c-16:c;
    		float hei = c>=16?arcOffset(15.0F,10,cc):arcOffset(45.0F,16,cc);
    		if(c>=16){int s2 = Interpolation.interpolateInt(255, 0, 10, c-16, 0);g.setBlend(1,s2,255-s2);}
    		// The frame index includes the command's position i, so like entries drawn together
    		// start on different frames.
    		int pp = (i*3+c)%effectSheet.sprites[29].frameCount();
    		effectSheet.sprites[29].draw(g,ox,oy-hei, effectSheet.image,pp);g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 17){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;int f = is[5],f2 = is[6];
    		for(int n=0;n< f;n++){cardBackSprites.sprites[24].drawMirrored(g,xx-n*30,yy-n*15,cardBackSprites.image,c,0);}
    		for(int n=0;n< f2;n++){cardBackSprites.sprites[24].drawMirrored(g,n*30+xx,yy-n*15,cardBackSprites.image,c,1);}
    		}else if(is[0] == 18){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;int f = is[5];
    		yy+=Interpolation.interpolateInt(0, -16, 20, c, 80);
    		int t = digitSprites.sprites[20].partRect(0,0)[4];
    		xx = xx - (digitCount((long) f)+11+8)/2; drawLabeledNumber(g,20,GLYPH_EQUALS,f,"",xx,yy,0,1);
    		xx=digitCount((long) f)*t+xx+8;digitSprites.sprites[17].draw(g,xx,yy,digitSprites.image,3);
    		}else if(is[0] == 19){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
    		int t = is[5],ab=is[6];if(zz<=0){int s2; int[] aa; 
    			 yy = yy + Interpolation.interpolateInt(16,0,20,c,80);
    		    // Only the local copy of c changes here; is[1] keeps its count.
    		    s2=c>=25?Interpolation.interpolateInt(255, 0, 5,c-=25, 0):255;
        		if(s2!=255)g.setBlend(1,s2,255-s2);aa=drawBox(g,xx-25-17,yy,84,16,Canvas.rgb(255, 63, 230));
        		drawRoundBorder(g,(float)(aa[0]+1),(float)(aa[1]+1),(float)(aa[2]-2),(float)(aa[3]-2),Canvas.rgb(255,187,246),Canvas.rgb(255, 250, 254)); 
        		effectSheet.sprites[165].draw(g,aa[0]+1,aa[1]+1,effectSheet.image,t);effectSheet.sprites[226].draw(g,aa[0]+1+14,aa[1]+1+1,effectSheet.image,t); 
        		drawLabeledNumber(g,21,GLYPH_LESS,ab,"",aa[0]+32+34,aa[1]+3,0,2);
        		if(s2!=255)g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 20){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
		    if(zz<=0){int d, cy; 
			 d = Interpolation.interpolateInt(1,18,8,c,80);
			 // The clip is a band d tall centred on yy+9. For d = 8, cy is yy+5. When d is 18, cy
			 // equals yy, no clip is set, and the whole sprite shows.
			 cy = yy+9-d/2;		if(cy!=yy)g.clipRect(0.0F, cy, 1024.0F, d);
			 cardBackSprites.sprites[26].draw(g, xx, yy, cardBackSprites.image, c%cardBackSprites.sprites[26].frameCount());
			 if(cy!=yy)g.resetClip(); 
    		}
    		}else if(is[0] == 22){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
    		int t = is[5],ab=is[6];if(zz<=0){int s2; int[] aa; int gg=50; int f=0;
    			 yy = yy - Interpolation.interpolateInt(0,16,20,c,80);
    		    s2=c>=25?Interpolation.interpolateInt(255, 0, 5,c-=25, 0):255;
        		// Types 4 and 5 use the wider box, 84 across and shifted 17 left, to fit their two
        		// icons.
        		if(s2!=255)g.setBlend(1,s2,255-s2);if(t==4 || t==5){gg=84;f=-17;}
        		aa=drawBox(g,xx-25+f,yy,gg,16,Canvas.rgb(28, 72, 234));
        		drawRoundBorder(g,(float)(aa[0]+1),(float)(aa[1]+1),(float)(aa[2]-2),(float)(aa[3]-2),Canvas.rgb(88, 191, 255),Canvas.rgb(198, 248, 255));
        		// drawLabeledNumber returns an x, and the icon is placed 18 left of it.
        		if(t==0){xx=aa[0]+aa[2]/2+9;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_A,xx,aa[1]+3,0,2); 
        		effectSheet.sprites[50].draw(g,xx-18,aa[1]+1,effectSheet.image,0);
        		}
        		if(t==1){xx=aa[0]+aa[2]/2+9;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_AT,xx,aa[1]+3,0,2);
        		effectSheet.sprites[92].draw(g,xx-18,aa[1]+2,effectSheet.image,0);
        		}if(t==2){xx=aa[0]+aa[2]/2+9;xx=drawLabeledNumber(g,21,GLYPH_EQUALS,ab,GLYPH_AT,xx,aa[1]+3,0,2);
        		effectSheet.sprites[189].draw(g,xx-18,aa[1]+1,effectSheet.image,0);
        		}if(t==3){xx=aa[0]+aa[2]/2+6;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_A,xx,aa[1]+3,0,2);
        		effectSheet.sprites[189].draw(g,xx-18,aa[1]+2,effectSheet.image,1);
        		}
        		if(t==4){xx=aa[0]+aa[2]/2+6+17;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,"",xx,aa[1]+3,0,2);
        		effectSheet.sprites[165].draw(g,xx-35-14,aa[1]+1,effectSheet.image,5);effectSheet.sprites[226].draw(g,xx-35,aa[1]+1+2,effectSheet.image,5);
        		}if(t==5){xx=aa[0]+aa[2]/2+6+17;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_AT,xx,aa[1]+3,0,2);
        		effectSheet.sprites[165].draw(g,xx-35-14,aa[1]+1,effectSheet.image,8);effectSheet.sprites[226].draw(g,xx-35,aa[1]+1+2,effectSheet.image,8);
        		}
        		if(s2!=255)g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 21){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
		    if(zz<=0){int d, cx; 
			 d = Interpolation.interpolateInt(4,54,8,c,80);
			 // The clip is a column d wide centred on xx. resetClip runs under the same test, so
			 // it only undoes a clip that was set.
			 cx = xx-d/2;		if(cx!=xx)g.clipRect(cx,0.0F,d,1024.0F);
			 cardBackSprites.sprites[27].draw(g, xx, yy, cardBackSprites.image, c%cardBackSprites.sprites[27].frameCount());
			 if(cx!=xx)g.resetClip(); 
    		}
    		}else if(is[0] == 23){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
    		int t = is[5];if(zz<=0){int s2; int[] aa; 
			 yy = yy - Interpolation.interpolateInt(0,16,20,c,80);
		    s2=c>=25?Interpolation.interpolateInt(255, 0, 5,c-=25, 0):255;
    		if(s2!=255)g.setBlend(1,s2,255-s2);aa=drawBox(g,xx-25,yy,72,16,Canvas.rgb(248, 83, 88));
    		drawRoundBorder(g,(float)(aa[0]+1),(float)(aa[1]+1),(float)(aa[2]-2),(float)(aa[3]-2),Canvas.rgb(255, 175, 175),Canvas.rgb(255, 94, 8));
			// A failed icon draw is only printed, so the number and the blend reset below still
			// run.
			try{effectSheet.sprites[213].draw(g,aa[0]+4,aa[1]+1,effectSheet.image,t);}catch(Exception e){e.printStackTrace();}
    		drawLabeledNumber(g,20,GLYPH_LESS,1L,GLYPH_QUESTION,aa[0]+aa[2]-4,aa[1]+aa[3]/2,0,36);
    		if(s2!=255)g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 24){if(is[2]<=0){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;
    		if(c>=10){int s2 = Interpolation.interpolateInt(255, 0, 10,c-10, 80);g.setBlend(1,s2,255-s2);}
    		drawSpriteLayerScaled(g,(float)xx,(float)yy,cardSheet2.sprites[22],c,0,is[5]);
    		if(c>=10)g.setBlend(0,255,0);
    		// Layer 1 is drawn after the reset, so it stays opaque while layer 0 fades.
    		drawSpriteLayerScaled(g,(float)xx,(float)yy,cardSheet2.sprites[22],c,1,is[5]);
    		}
    		}else if(is[0] == 25){int c = is[1];int xa = is[3],ya = is[4];int xb = is[5],yb = is[6];int t = is[7];
    		int[] ps = new int[2];
    	    int r = Interpolation.interpolateInt(0, 4096, 10,c, 90);  
    		// The control point sits 100 above the higher endpoint but never above y 20. For ya =
    		// 80 and yb = 150, ll is -20 and is clamped to 20.
    		int ll = (ya<yb?ya:yb)-100;ll = ll<20 ? 20 : ll;
    		Interpolation.bezierPoint(xa, ya, xa + (xb-xa)/3, ll, xb, yb, r,ps);
    		drawSpriteLayerScaled(g,(float)ps[0],(float)ps[1],effectSheet.sprites[170],beacons[t].iconIndex,1,100);
    		}else if(is[0] == 27 && is[2]<=0){int xx = is[3] - ms, yy = is[4] - ns;
	         int  sz=Interpolation.interpolateInt(100, 400, 20, is[1], 10);
    		drawSpriteLayerScaled(g,(float)xx,(float)yy,cardBackSprites.sprites[103],0,0,sz);
    		}
       }
    }
}
