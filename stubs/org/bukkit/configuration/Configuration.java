// Stand-in for the Bukkit server API: a plug-in's config.yml, read with SnakeYAML.
package org.bukkit.configuration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Configuration {

	private final Map<String, Object> values;

	public Configuration(InputStream in) {
		values = new Yaml().load(in);
	}

	public boolean getBoolean(String path) {
		// Only top-level keys are read, whereas Bukkit treats dots as section paths.
		return Boolean.TRUE.equals(values.get(path));
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		if (values.get(path) instanceof List<?> items) {
			for (Object item : items) {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}
}
