/*
 * Loads the YAML configuration on first use and hands the same ConfigureEntity to later callers. A
 * path in the taomu.config system property wins; without it, config.yml is read from the
 * classpath. loadConfig is synchronized and static, so concurrent first calls do not parse twice,
 * and the result stays in the shared config field.
 */
package cool.taomu.framework.configure;

import cool.taomu.framework.configure.entity.ConfigureEntity;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * 配置管理: 读取系统属性 taomu.config 指定的文件, 未指定时读取 classpath 中的 config.yml
 */
public class ConfigureManage {
	private final static Logger LOG = LoggerFactory.getLogger(ConfigureManage.class);

	private static ConfigureEntity config;

	public synchronized static ConfigureEntity loadConfig() {
		// The property is read only while config is still null, so setting taomu.config after a
		// successful load has no effect in that JVM.
		if (config == null) {
			String path = System.getProperty("taomu.config");
			LOG.info("加载配置文件,path:{}", path == null ? "config.yml" : path);
			Yaml yaml = new Yaml(new Constructor(ConfigureEntity.class, new LoaderOptions()));
			// With FIELD access SnakeYAML writes the private fields directly, so the entity
			// classes need getters but no setters.
			yaml.setBeanAccess(BeanAccess.FIELD);
			try (InputStream input = path == null
					? ConfigureManage.class.getClassLoader().getResourceAsStream("config.yml")
					: new FileInputStream(path)) {
				config = yaml.load(input);
			} catch (Throwable e) {
				// sneakyThrow rethrows checked errors, such as FileNotFoundException for a bad
				// path, without declaring them.
				throw Exceptions.sneakyThrow(e);
			}
		}
		return config;
	}
}
