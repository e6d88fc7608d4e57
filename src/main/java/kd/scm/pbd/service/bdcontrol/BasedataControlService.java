/*
 * Runs the base-data control schemes set up for a bill and an action. getScheme finds the bill's
 * registration and its matching schemes, and validator creates each scheme's control class through
 * the factory and calls its process method with the bill ids and objects.
 */
package kd.scm.pbd.service.bdcontrol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.bdcontrol.BasedataControlFactory;
import kd.scm.pbd.business.bdcontrol.IBasedataControl;
import kd.scm.pbd.service.IBasedataControlService;

public class BasedataControlService implements IBasedataControlService {

	/**
	 * 验证
	 */
	@Override
	public Map validator(String billname, String actiontype, Set billidSet, DynamicObjectCollection objcol)
			throws Exception {
		// Returned as it is when no registration is found, so callers get an empty map rather than
		// null.
		Map<String, Map<String, Object>> results = new HashMap<>(64);
		DynamicObjectCollection schemecol = getScheme(billname, actiontype);
		if (schemecol == null) {
			return results;
		}
		for (DynamicObject scheme : schemecol) {
			String defaultclass = (String) scheme.get("defaultclass");
			// Scheme rows without a class name are skipped instead of raising an error.
			if (defaultclass == null) {
				continue;
			}
			IBasedataControl iBasedataControl = BasedataControlFactory.getInstances(defaultclass);
			if (iBasedataControl == null) {
				throw new RuntimeException(
						String.format(ResManager.loadKDString("%s初始化失败。", "BasedataControlService_1",
								"scm-pbd-mservice", new Object[0]), defaultclass));
			}
			// Each call replaces results, so the map returned is the one produced by the last
			// scheme processed.
			results = iBasedataControl.process(scheme, billname, billidSet, objcol);
		}

		return results;
	}

	private DynamicObjectCollection getScheme(String billname, String actiontype) {
		QFilter number = new QFilter("billentity.number", "=",  billname);
		DynamicObjectCollection registerbills = QueryServiceHelper.query("pbd_billregister", "id,billentity.number", new QFilter[] { number });
		// When no registration matches the bill entity number, null is returned and validator
		// returns its empty map; otherwise only the first registration's id is used.
		if(registerbills == null || registerbills.size() == 0) {
			return null;
		}
		
		String selecor = "defaultclass,billentity.id,group,group.controltype,group.defaultclass,operationfield,controlmode,tooltips,filtergridtext_tag";
		// Only schemes with status C and enable 1, whose group has control type 1 and whose
		// operation field equals actiontype, are selected.
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter operationfield = new QFilter("operationfield", "=", actiontype);
		QFilter billentity = new QFilter("billentity.id", "=", registerbills.get(0).getLong("id"));
		QFilter controltype = new QFilter("group.controltype", "=", "1");
		DynamicObjectCollection schemecol = QueryServiceHelper.query(
				"pbd_scheme", selecor, 
				new QFilter[] { status, enable, billentity, controltype, operationfield });

		return schemecol;
	}

}
