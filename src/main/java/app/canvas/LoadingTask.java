package app.canvas;

final class LoadingTask implements Runnable {
   private final RaceGame owner;

   LoadingTask(RaceGame game) {
      this.owner = game;
   }

   public final void run() {
      // Adds 10 per pass while ready, so 10 passes reach 100; the task returns once ready is
      // false.
      while(true) {
         if (this.owner.ready) {
            this.owner.loadProgress += 10;
            this.owner.race.drawProgress(this.owner.raceResult, this.owner.loadProgress, RaceGame.screenWidth, RaceGame.screenHeight, 0);
            if (this.owner.loadProgress < 100) {
               continue;
            }

            RaceGame game = this.owner;
            if (game.loadBar != null) {
               game.loadBar = null;
            }

            if (game.loadTrack != null) {
               game.loadTrack = null;
            }

            if (game.loadSpark != null) {
               game.loadSpark = null;
            }

            // Drops loading graphics then frees track images before clearing ready, which ends the
            // loop on the next pass.
            this.owner.releaseTrackImages();
            System.gc();
            this.owner.ready = false;
            continue;
         }

         return;
      }
   }
}
