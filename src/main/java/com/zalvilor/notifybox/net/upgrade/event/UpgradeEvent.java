/*
 * Bundles an int type, fixed at construction, with an UpgradeInfo attached afterwards; getData
 * returns null until setUpgradeInfo has been called.
 */
package com.zalvilor.notifybox.net.upgrade.event;

import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;

/**
 * EventBus event of a given type carrying an UpgradeInfo.
 */
public class UpgradeEvent {
    private int type;
    private UpgradeInfo upgradeInfo;

    public UpgradeEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setUpgradeInfo(UpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

    public UpgradeInfo getData() {
        return upgradeInfo;
    }
}
