/* Stand-in for the host platform's app metadata: one bos_devportal_bizapp record, whose app element sets its deploy status. */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadata {
    private final DynamicObject app;

    public AppMetadata(DynamicObject app) {
        this.app = app;
    }

    public DynamicObject getApp() {
        return app;
    }

    public AppElement getAppElement() {
        return new AppElement();
    }

    public class AppElement {
        public void setDeployStatus(String deployStatus) {
            app.set("deploystatus", deployStatus);
        }
    }
}
