package kd.scm.pbd.service;

import java.util.Map;

/** Business tracking: the link-bill config of a tracking. */
public interface IPbdBusinessTrackingService {
    /**
     * An unknown id gives an empty map. All values are text, the id included.
     */
    Map<String, String> getLinkEntityConfig(String linkConfigId);
}
