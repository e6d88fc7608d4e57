package kd.scm.pbd.service;

import java.util.Map;

/** Mall address lookups and matching for the host's addresses. */
public interface IAddressService {
    String getLongNumber(String addressId, String emalType);

    String getNumber(String addressId, String emalType);

    String getFullName(String addressId, String emalType);

    String getName(String addressId, String emalType);

    /**
     * Answers counts under "matched" and "unmatched". Rerunning gives the same counts without
     * adding relations.
     */
    Map<String, Integer> matchAddressByEcType(String currentNodeId, String ecType);
}
