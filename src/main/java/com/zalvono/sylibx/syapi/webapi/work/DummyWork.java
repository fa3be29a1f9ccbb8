package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

/**
 * A work that does nothing, used as a placeholder step.
 */

public class DummyWork<Result> extends AbstractWork<Result> {

    public DummyWork(WorkEnvironment environment) {
        super(environment);
    }

    /**
     * Left empty so this can fill a step without sending any request.
     */
    @Override
    protected void onWork() {
        //nothing
    }

}
