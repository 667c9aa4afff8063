/*
 * Records whether any compared setting changed in a way that requires regenerating commands.
 * Callers run check for each old/new pair and then read needToUpdateCommands.
 */
package com.solderia.broker.webui.dto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import project.lmsettings.CommandSettings;
import project.lmsettings.LicenseManagerSettings;

public class DirtyCheck {
    private final List<CommandSettings> commands;
    /**
     * Once any check sets it, it stays true.
     */
    boolean updateCommands;

    public DirtyCheck(LicenseManagerSettings lmSettings) {
        commands = lmSettings.getCommands();
    }

    /**
     * Counts a change only when some command template contains the placeholder {$property}; for
     * property port, a changed value matters only if a template has {$port}. The comparison is
     * null-safe.
     */
    public void check(String v1, String v2, String property) {
        if (!StringUtils.equals(v1, v2) && commandsUse(property)) {
            updateCommands = true;
        }
    }

    public void check(boolean v1, boolean v2, String property) {
        if (v1 != v2 && commandsUse(property)) {
            updateCommands = true;
        }
    }

    /**
     * Counts any difference, whatever the templates contain.
     */
    public void check(String v1, String v2){
        if (!StringUtils.equals(v1, v2)) {
            updateCommands = true;
        }
    }

    public void check(boolean v1, boolean v2){
        if (v1 != v2) {
            updateCommands = true;
        }
    }
    private boolean commandsUse(String property) {
        for (CommandSettings command : commands) {
            if (command.getCommandTemplate().contains("{$" + property + "}")) {
                return true;
            }
        }
        return false;
    }

    public boolean needToUpdateCommands() {
        return updateCommands;
    }
}
