// Stand-in for the reward-video ad SDK: the data passed to the playing callbacks.
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieRewardData {
}
