// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.mvp;

/**
 * A presenter talks to its screen through the contract, the activity that made or last took it.
 */
public class GrandroidPresenter<C> {
    private C contract;

    public C getContract() {
        return contract;
    }

    void setContract(C contract) {
        this.contract = contract;
    }
}
