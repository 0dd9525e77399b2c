/*
 * Reads the module elements that sit directly under the root into a list of BaseModule.
 */
package hk.com.calnoto.ebmobile.service;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ModuleListResult {
	@ElementList(entry = "module", inline = true)
	public List<BaseModule> modules;
}
