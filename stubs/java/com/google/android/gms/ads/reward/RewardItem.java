// Stand-in for Mobile Ads' reward.RewardItem: no reward is granted.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
