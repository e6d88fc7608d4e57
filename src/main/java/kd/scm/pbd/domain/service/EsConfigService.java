package kd.scm.pbd.domain.service;

import java.util.List;

import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * Maintains the documents of the index that an es config names.
 */
public interface EsConfigService {

    /**
     * Each value updates the document with its id, and fields the value leaves out keep their
     * stored values.
     */
    void updateIndexDoc(EsConfig esConfig, List<EsBatchValue> esBatchValues);
}
