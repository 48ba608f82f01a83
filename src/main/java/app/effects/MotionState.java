/*
 * Tracks one short-lived effect bound to a layer. start records its kind, position, payload and
 * source event duration, and clears all motion. Each advanceAndCheckExpired call then moves the
 * effect by one Euler step over the real time since the previous call, until a fixed lifetime runs
 * out.
 */
package app.effects;

import ralrarex.android.layer.EventData;
import ralrarex.android.layer.Layer;

public final class MotionState
{
   protected long lastUpdateTime;
   public Object payload;
   public Layer owner;
   public long startTime;
   public int kind;
   
   /** 来源事件的持续时间 */
   public long lifetime;
   
   /** 坐标X Y */
   public float posX;
   public float posY;
   
   /** 速度X Y */
   public float velX;
   public float velY;
   
   /** 加速度X Y */
   public float accelX;
   public float accelY;
   

   public final void start(Layer obj, int kind, float x, float y, EventData e, Object payload)
   {
      this.owner = obj;
      this.kind = kind;
      this.posX = x;
      this.posY = y;
      startTime = lastUpdateTime = System.currentTimeMillis();
      this.payload = payload;
      lifetime = 0l;
      if(e != null)
         lifetime = e.getDuration();
      velX = velY = accelX = accelY = 0.0f;
   }

   
   public final boolean advanceAndCheckExpired()
   {
      boolean expired;
      
      /** 根据动画种类取得时间长度 (50ms单位) */
      final int duration = (int)(System.currentTimeMillis() - startTime) / 50;
      int maxDuration;
      if(kind == 7) maxDuration = 10; else maxDuration = 8; 
      
      if(duration >= maxDuration)
         expired = true;
      else
      {
         final double prevVelX = velX;
         final double prevVelY = velY;
         
         final double n = (System.currentTimeMillis() - lastUpdateTime) / 1000.0; // 毫秒 转 秒
         /* 更新坐标 */
         posX += velX * n;
         posY += velY * n;
         /* 更新速度 */
         velX += accelX * n;
         velY += accelY * n;
         /* 找到极值点 */
         if(prevVelX >= 0.0 && velX < 0.0f || velX >= 0.0f && prevVelX < 0.0)
            velX = 0.0f;
         if(prevVelY >= 0.0 && velY < 0.0f || velY >= 0.0f && prevVelY < 0.0)
            velY = 0.0f;
         
         lastUpdateTime = System.currentTimeMillis();
         expired = false;
      }
      
      return expired;
   }
}
