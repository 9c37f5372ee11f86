// Stand-in for the reward-video ad SDK: the error passed to onPrepareFailure.
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieError {
}
