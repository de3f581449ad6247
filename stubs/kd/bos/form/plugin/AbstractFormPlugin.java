// Stand-in for the host platform: the base of form plug-ins, with the events the host fires.
package kd.bos.form.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;

public abstract class AbstractFormPlugin {

    private IFormView view;
    private final Set<String> clickKeys = new HashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    public boolean listensToClick(String key) {
        return clickKeys.contains(key);
    }

    public void registerListener(EventObject e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void click(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    /** The file the client uploaded after showUpload; the event's source is its path. */
    public void afterUpload(EventObject e) {
    }
}
