/*
 * Declares the read calls on the index an EsConfig names; each takes the query parameters first
 * and the config second.
 */
package kd.scm.pbd.domain.service;

import java.util.List;

import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * Searches the index that an es config names.
 */
public interface EsSearchService {

    EsResultVo search(EsSearchParam esSearchParam, EsConfig esConfig);

    List<String> suggest(EsSuggestParam esSuggestParam, EsConfig esConfig);
}
