/*
 * Resolves mall-address details for an address id and mall type through the pbd_maladdressrel
 * relation entity. The long number comes straight from the relation row. The name and full name
 * take a second query on pbd_emaladdress, keyed by the relation's emaladdress value. A lookup that
 * finds nothing yields an empty string, except getNumber, which returns null. Address matching is
 * delegated to AddressServiceHelper.
 */
package kd.scm.pbd.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.AddressServiceHelper;

public class AddressServiceImp implements IAddressService {
	private final static String ADDRESS_ENTITY = "pbd_emaladdress";
	private final static String MALADDRESSREL_ENTITY = "pbd_maladdressrel";
	private final static String EMALTYPE = "emaltype";
	private final static String ADDRESS = "address";

	
	/**
	 * Filters on both mall type and address id, and returns only longnumber and emaladdress from
	 * one matching row, or null when none matches.
	 */
	private DynamicObject getEmalAddressRelDObj(String addressId,String emalType) {
		QFilter filter = new QFilter(EMALTYPE, "=", emalType);
		filter.and(new QFilter(ADDRESS, "=", addressId));	
        return QueryServiceHelper.queryOne(MALADDRESSREL_ENTITY,"longnumber,emaladdress", new QFilter[]{filter});
    }
	
	private DynamicObject getEmalAddressDObj(String addressId,String emalType) {
		DynamicObject emalAddressRelDObj = getEmalAddressRelDObj(addressId,emalType);
		// Without a relation row, there is no linked mall address to query.
		if (emalAddressRelDObj == null) {
			return null;
		}
		QFilter filter = new QFilter("id", "=", emalAddressRelDObj.getString("emaladdress"));
        return QueryServiceHelper.queryOne(ADDRESS_ENTITY,"name,fullname,longnumber", new QFilter[]{filter});
    }
	@Override
	public String getLongNumber(String addressId, String emalType) {
		DynamicObject obj = getEmalAddressRelDObj(addressId, emalType);
		if (obj != null) {
			return obj.getString("longnumber");
		}
		return "";
	}

	@Override
	public String getNumber(String addressId, String emalType) {
		String longNumber = getLongNumber(addressId, emalType);
		// An empty long number, including the case where no relation exists, becomes null rather
		// than an empty string.
		if (longNumber.isEmpty()) {
			return null;
		}
		// The long number is split on its dots; the last segment is taken as the number.
		String[] arr = longNumber.split("\\.");
		// For example, "01.0102.010203" yields "010203"; a value without dots is returned whole.
		return arr[arr.length - 1];
	}

	@Override
	public String getFullName(String addressId, String emalType) {
		DynamicObject obj = getEmalAddressDObj(addressId, emalType);
		if (obj != null) {
			return obj.getString("fullname");
		}
		return "";
	}
	@Override
	public String getName(String addressId, String emalType) {
		DynamicObject obj = getEmalAddressDObj(addressId, emalType);
		if (obj != null) {
			return obj.getString("name");
		}
		return "";
	}

	@Override
	public Map<String, Integer> matchAddressByEcType(String currentNodeId, String ecType){	
		AddressServiceHelper helper = new AddressServiceHelper();
		// A new helper is created on every call; no state is kept between calls.
		return helper.matchAddressByEcType(currentNodeId,ecType);
	}
}
