/*
 * Shows the renderer's message as a long Toast in its context, reading both fields only when run.
 */
package app.effects;

import android.widget.Toast;

final class LongToastAltTask implements Runnable
{
   final Renderer renderer;
   
   LongToastAltTask(Renderer renderer)
   {
      this.renderer = renderer;
   }
   
   @Override
   public final void run()
   {
      Toast.makeText(renderer.context, renderer.message, Toast.LENGTH_LONG).show();
   }
}
