/*
 * Carries the form view, the entity id and the entry entity id to an extension plugin.
 * PdsCostDetailCalcEntryAmount takes the model and grid from the view, reads rows by entityId, and
 * decides tree mode from entryEntityId.
 */
package kd.scm.pds.common.extplugin;

import kd.bos.form.IFormView;

/**
 * 扩展插件上下文
 */
public class ExtPluginContext {

    private IFormView view;
    private String entityId;
    private String entryEntityId;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryEntityId() {
        return entryEntityId;
    }

    public void setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
    }
}
