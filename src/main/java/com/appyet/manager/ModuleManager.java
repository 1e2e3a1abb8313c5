/*
 * Parses the config's modules array once into Module objects and looks them up by id. MainActivity
 * sets the current module id, which is read back as a Module.
 */
package com.appyet.manager;

import com.appyet.data.Module;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of the module config, and which one is open.
 */
public class ModuleManager {
    public final List<Module> modules = new ArrayList<>();
    /**
     * -1 stands for no module opened yet; getCurrentModule then returns null unless some module
     * has id -1.
     */
    public long currentModuleId = -1;

    public ModuleManager(JSONObject config) {
        JSONArray list = config.optJSONArray("modules");
        // A missing modules array leaves the list empty.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            Module module = new Module();
            // Missing fields default to id 0 and an empty name and type; group and url default to
            // null.
            module.id = json.optLong("id");
            module.name = json.optString("name");
            module.type = json.optString("type");
            module.group = json.optString("group", null);
            module.url = json.optString("url", null);
            modules.add(module);
        }
    }

    public Module getModule(long moduleId) {
        // A linear search; when ids are duplicated, the first listed module wins.
        for (Module module : modules) {
            if (module.id == moduleId) {
                return module;
            }
        }
        return null;
    }

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }

    public Module getCurrentModule() {
        return getModule(currentModuleId);
    }
}
