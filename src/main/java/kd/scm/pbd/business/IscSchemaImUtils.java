package kd.scm.pbd.business;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.service.IscSchemaImportUtils;

/**
 * Imports integration schema files. A schema file is JSON: {"entity": name, "records": [{field: value}]};
 * each record lands in the host's store.
 */
public class IscSchemaImUtils {

    /** Every file entry of the zip is a schema file and is imported; directories are passed over. */
    public static void decompressionFileAndImport(ZipInputStream inputStream) throws IOException {
        ZipEntry entry;
        // readAllBytes stops at the end of the current entry, so each entry is read whole and on
        // its own.
        while ((entry = inputStream.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                importText(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /** The zip at the path (or, when that is no file, on the classpath) is imported entry by entry. */
    public void decompressionFileAndImport(String filePath) throws IOException {
        // Closing the zip also closes the file or resource stream from open().
        try (ZipInputStream zip = new ZipInputStream(open(filePath))) {
            decompressionFileAndImport(zip);
        }
    }

    /** One schema file, read from the path, or from the classpath when the path is no file. */
    public static void realImport(String filePath) {
        try (InputStream in = open(filePath)) {
            importText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A path that is no file is a classpath resource; a relative one sits under DIRPATH_PREFIX. */
    private static InputStream open(String filePath) throws IOException {
        // Only a regular file is read from disk; a directory or missing path goes to the
        // classpath.
        if (new File(filePath).isFile()) {
            return new FileInputStream(filePath);
        }
        // A leading slash is absolute for getResourceAsStream; any other path gets DIRPATH_PREFIX
        // in front.
        String resource = filePath.startsWith("/") ? filePath : IscSchemaImportUtils.DIRPATH_PREFIX + filePath;
        InputStream in = IscSchemaImUtils.class.getResourceAsStream(resource);
        if (in == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到方案文件%s。", "IscSchemaImUtils_0", "scm-pbd-mservice", filePath));
        }
        return in;
    }

    /** A record whose id, else number, is already stored is overwritten; any other is added. */
    private static void importText(String text) {
        JSONObject schema = JSON.parseObject(text);
        String entity = schema.getString("entity");
        for (Object item : schema.getJSONArray("records")) {
            JSONObject fields = (JSONObject) item;
            // An id key wins over a number. When its value is null, nothing is looked up and a new
            // record is made. For example, {"number":"N"} is matched on number N.
            String key = fields.containsKey("id") ? "id" : "number";
            DynamicObject record = fields.get(key) == null ? null
                    : BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter(key, "=", fields.get(key))});
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(entity);
            }
            // Every field, id or number included, is copied, so the stored record ends with the
            // file's values.
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                record.set(field.getKey(), field.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }
}
