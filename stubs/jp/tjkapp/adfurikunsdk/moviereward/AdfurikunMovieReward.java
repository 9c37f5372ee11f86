// Stand-in for the reward-video ad SDK, which no registry here serves. It never prepares an ad:
// load() reports a prepare failure and isPrepared() stays false, so no video can grant the trial.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunMovieReward {

    private AdfurikunMovieRewardListener listener;

    public AdfurikunMovieReward(String appId, Activity activity) {
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            listener.onPrepareFailure(new AdfurikunMovieError());
        }
    }

    public boolean isPrepared() {
        return false;
    }

    /**
     * Does nothing here; the SDK plays the prepared video and fires playback callbacks.
     */
    public void play() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
