/*
 * Keeps every MotionState it creates in idleEffects for reuse and lists the ones in use in
 * activeEffects. obtain starts a free or new effect, and release frees all effects of a layer.
 */
package app.effects;

import ralrarex.android.layer.EventData;
import ralrarex.android.layer.Layer;
import ralrarex.android.util.ObjectList;

public final class EffectPool
{
  protected static EffectPool instance = null;
  public ObjectList<MotionState> activeEffects = new ObjectList<>();
  private ObjectList<MotionState> idleEffects = new ObjectList<>();
  
  private EffectPool() {}
  
  public static EffectPool getInstance()
  {
    if (instance != null) {
      return instance;
    }
    EffectPool pool = new EffectPool();
    instance = pool;
    return pool;
  }
  
  /**
   * Linear scan for reuse: with idle [A, B] and active [A], B is restarted; with active [A, B], a
   * new C is appended to idle and started.
   */
  public final MotionState obtain(Layer layer, int type, float x, float y, EventData eventData, Object data)
  {
    int i = 0;
    MotionState effect;
    // reuse the first pooled effect that is not active at the moment
    while (true)
    {
      if (i >= this.idleEffects.size)
      {
        effect = null;
        break;
      }
      effect = (MotionState)this.idleEffects.items[i];
      if (!this.activeEffects.contains(effect)) {
        break;
      }
      i++;
    }
    if (effect == null)
    {
      effect = new MotionState();
      this.idleEffects.add(effect);
    }
    effect.start(layer, type, x, y, eventData, data);
    this.activeEffects.add(effect);
    return effect;
  }
  
  public final void release(Layer layer)
  {
    // Walks backwards so that removing index i does not skip the element after it; freed effects
    // stay in idleEffects for obtain to reuse.
    for (int i = this.activeEffects.size - 1; i >= 0; i--) {
      if (((MotionState)this.activeEffects.items[i]).owner == layer) {
        this.activeEffects.remove(i);
      }
    }
  }
}
