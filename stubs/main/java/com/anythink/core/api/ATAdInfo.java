// Stand-in for the Taku (AnyThink) SDK's information on a shown ad: the scenario's reward.
package com.anythink.core.api;

public class ATAdInfo {
    private final String rewardName;
    private final int rewardNumber;

    public ATAdInfo(String rewardName, int rewardNumber) {
        this.rewardName = rewardName;
        this.rewardNumber = rewardNumber;
    }

    public String getScenarioRewardName() {
        return rewardName;
    }

    public int getScenarioRewardNumber() {
        return rewardNumber;
    }
}
