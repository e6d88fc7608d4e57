package kd.scm.pbd.common.entity;

/**
 * A QiXinBao monitoring push: one company's change of one table.
 */
public class QiXinBaoCallBackDto {

    private String changeTablename;
    private String changeType;
    private Object changeFields;
    private Object changeAfter;
    private Object changeBefore;
    private String name;
    private String creditNo;
    private String eid;

    public String getChangeTablename() {
        return changeTablename;
    }

    public void setChangeTablename(String changeTablename) {
        this.changeTablename = changeTablename;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Object getChangeFields() {
        return changeFields;
    }

    public void setChangeFields(Object changeFields) {
        this.changeFields = changeFields;
    }

    public Object getChangeAfter() {
        return changeAfter;
    }

    public void setChangeAfter(Object changeAfter) {
        this.changeAfter = changeAfter;
    }

    public Object getChangeBefore() {
        return changeBefore;
    }

    public void setChangeBefore(Object changeBefore) {
        this.changeBefore = changeBefore;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreditNo() {
        return creditNo;
    }

    public void setCreditNo(String creditNo) {
        this.creditNo = creditNo;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
