/*
 * Loads a race stage in steps of 10 percent while the owner's goReady flag is set, then drops the
 * loading images and clears the flag.
 */
package app.canvas;

final class LoadingTask implements Runnable {
   private final RaceGame owner;

   LoadingTask(RaceGame game) {
      this.owner = game;
   }

   public final void run() {
      while(true) {
         if (this.owner.goReady) {
            this.owner.progress += 10;
            this.owner.race.loadStage(this.owner.raceSetup, this.owner.progress, RaceGame.SCREEN_WIDTH, RaceGame.SCREEN_HEIGHT, 0);
            // Starting from progress 0, this makes ten loadStage calls, at 10, 20 and so on up to
            // 100.
            if (this.owner.progress < 100) {
               continue;
            }

            if (this.owner.imgLoadDial != null) {
               this.owner.imgLoadDial = null;
            }

            if (this.owner.imgLoadLabel != null) {
               this.owner.imgLoadLabel = null;
            }

            if (this.owner.imgLoadDot != null) {
               this.owner.imgLoadDot = null;
            }

            this.owner.releaseTrackImages();
            System.gc();
            // With goReady cleared, the next check fails and the task returns.
            this.owner.goReady = false;
            continue;
         }

         return;
      }
   }
}
