package com.welvinia.editablesign;

import org.bukkit.plugin.Plugin;

/** An add-on that needs a newer plug-in than the one built. */
public class TooNewAddOn extends RefusingAddOn {

    public TooNewAddOn(Plugin plugin) throws InvalidPluginException {
        super(plugin);
    }

    @Override
    protected String requiredPluginVersion() {
        return "1.10";
    }
}
