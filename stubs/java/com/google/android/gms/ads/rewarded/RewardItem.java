// Stand-in for Mobile Ads' rewarded.RewardItem: no reward is granted.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
