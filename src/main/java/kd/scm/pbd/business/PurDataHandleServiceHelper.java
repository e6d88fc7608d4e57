package kd.scm.pbd.business;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Purchase data handling. The args are JSON: {"handleNumber": the data handling, "entity": the bills'
 * entity, "billIds": [ids], "values": {field: new value}}. Each run is recorded in a result row.
 */
public class PurDataHandleServiceHelper {
    public static final String RESULT_ENTITY = "pbd_datahandleresult";
    public static final String RUNNING = "running";
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String SKIPPED = "skipped";

    /** Every run gets a new result row holding its args. */
    public void doPurDataHandle(String abstractDataHandleArgs) {
        // Each call makes a new row, so the same args run twice give two rows.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
        result.set("args", abstractDataHandleArgs);
        run(result);
    }

    /** Only a failed result is run again, from its own args, in its own row. */
    public static void retryPurDataHandle(Long purDataHandleResultId) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(purDataHandleResultId, RESULT_ENTITY);
        // A retry reuses the row and its stored args. A missing id or any other status does
        // nothing.
        if (result != null && FAILED.equals(result.getString("status"))) {
            run(result);
        }
    }

    /** A result not yet successful is marked skipped. */
    public static void skipPurDataHandle(Long purDataHandleResultId) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(purDataHandleResultId, RESULT_ENTITY);
        // Success is final; a running result can also be skipped.
        if (result != null && !SUCCESS.equals(result.getString("status"))) {
            result.set("status", SKIPPED);
            SaveServiceHelper.save(new DynamicObject[] {result});
        }
    }

    /** The row is running while the handling runs, then success with a count, or failed with the reason. */
    private static void run(DynamicObject result) {
        try {
            // Args that fail to parse land in the catch, so the row turns failed without ever
            // being saved as running.
            JSONObject args = JSON.parseObject(result.getString("args"));
            result.set("handlenumber", args.getString("handleNumber"));
            result.set("status", RUNNING);
            // Saved as running before the handling, so a run that never finishes leaves a running
            // row. forceUpdateFail of PbdScDataHandleFailHelper turns such rows to failed.
            SaveServiceHelper.save(new DynamicObject[] {result});
            result.set("message", ResManager.loadResFormat("已处理%s张单据。", "PurDataHandleServiceHelper_0", "scm-pbd-mservice", handle(args)));
            result.set("status", SUCCESS);
        } catch (RuntimeException e) {
            result.set("message", e.getMessage());
            result.set("status", FAILED);
        }
        // Reached on both paths, so the outcome is always written.
        SaveServiceHelper.save(new DynamicObject[] {result});
    }

    /** All named bills must exist, else none is changed; each takes the values and all are saved. */
    private static int handle(JSONObject args) {
        String entity = args.getString("entity");
        List<DynamicObject> bills = new ArrayList<>();
        // Every bill is loaded before the one save, so a missing id throws before anything is
        // saved. Values already set on earlier bills stay unsaved; for example, ids [50, 51] with
        // 51 missing change neither.
        for (Object id : args.getJSONArray("billIds")) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
            if (bill == null) {
                throw new KDBizException(ResManager.loadResFormat("%s的单据%s不存在。", "PurDataHandleServiceHelper_1", "scm-pbd-mservice", entity, id));
            }
            args.getJSONObject("values").forEach(bill::set);
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        // The count is the number of ids handled: [50, 51] gives 2.
        return bills.size();
    }
}
