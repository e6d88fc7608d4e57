package kd.scm.pbd.common.entity;

/**
 * A plug-in row of a scheme interface.
 */
public class PluginModel {

    private final String plclassname;
    private final Boolean plisenable;

    public PluginModel(String plclassname, Boolean plisenable) {
        this.plclassname = plclassname;
        this.plisenable = plisenable;
    }

    public String getPlclassname() {
        return plclassname;
    }

    public Boolean getPlisenable() {
        return plisenable;
    }
}
