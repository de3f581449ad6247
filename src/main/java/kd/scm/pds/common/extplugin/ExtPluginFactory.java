/*
 * Maps the simple name of a plugin class to a list of actions that each take an ExtPluginContext.
 * The static block fills the table once, registering the cost-detail amount calculation under its
 * class name.
 */
package kd.scm.pds.common.extplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.scm.pds.common.costdetail.PdsCostDetailCalcEntryAmount;

/**
 * 扩展插件工厂：按插件类的简单类名注册
 */
public class ExtPluginFactory {

    private static final Map<String, List<Consumer<ExtPluginContext>>> PLUGINS = new HashMap<>();

    static {
        PLUGINS.put(PdsCostDetailCalcEntryAmount.class.getSimpleName(),
                Arrays.asList(context -> new PdsCostDetailCalcEntryAmount().execute(context)));
    }

    /**
     * 执行该名称下注册的插件；all为false时只执行第一个
     */
    public static void executeExtplugin(String name, ExtPluginContext context, boolean all) {
        // A name with no registration runs nothing. When all is false, only the first registered
        // action runs.
        for (Consumer<ExtPluginContext> plugin : PLUGINS.getOrDefault(name, Collections.emptyList())) {
            plugin.accept(context);
            if (!all) {
                return;
            }
        }
    }
}
