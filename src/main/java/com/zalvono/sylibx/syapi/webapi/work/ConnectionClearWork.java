/*
 * Resets the environment's login state and clears all stored connection info, then cancels every
 * work the ConnectionManager records as running, such as API request works inside their onWork.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

public class ConnectionClearWork extends AbstractWork {

    public ConnectionClearWork(WorkEnvironment workEnvironment) {
        super(workEnvironment);
    }

    @Override
    protected void onWork() {
        WorkEnvironment workEnvironment = getWorkEnvironment();
        ConnectionManager connectionManager = workEnvironment.getConnectionManager();
        workEnvironment.setLoginSuccess(false);
        workEnvironment.clearAllConnectionInfo();
        connectionManager.cancelAllWorkingWork();
    }
}
