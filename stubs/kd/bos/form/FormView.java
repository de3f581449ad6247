// Stand-in for the host platform: a page, and the host's part that drives it: open builds the
// page from the form's metadata and fires the plug-ins' events; click, invokeOperation,
// clientCallBack and upload fire the rest. What the page did is kept in its public fields.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    private static int pageCount;

    private final String pageId = "page" + (++pageCount);
    private final String entityId;
    private final IFormView parentView;
    private final FormShowParameter showParameter;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private IDataModel model;

    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final List<String> clientCallBacks = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> successes = new ArrayList<>();
    public final List<String> refreshed = new ArrayList<>();
    public final List<String> downloads = new ArrayList<>();
    public boolean loading;
    public boolean uploadAsked;
    public boolean closed;
    public Object returnedData;

    private FormView(String entityId, Map<String, Object> customParams, IFormView parentView) {
        this.entityId = entityId;
        this.parentView = parentView;
        this.showParameter = new FormShowParameter(customParams);
    }

    /**
     * Opens a form: a new data object, or the stored one when the custom parameter "pkid" names it
     * (then afterCreateNewData is not fired).
     */
    public static FormView open(String formId, Map<String, Object> customParams, IFormView parentView) {
        FormView view = new FormView(formId, customParams, parentView);
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        for (String plugin : type.getPlugins()) {
            view.plugins.add(newPlugin(plugin, view));
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        view.plugins.forEach(p -> p.getEntityType(typeArgs));
        MainEntityType modelType = typeArgs.getNewEntityType() == null ? type : typeArgs.getNewEntityType();
        Object pk = view.showParameter.getCustomParam("pkid");
        DynamicObject data = pk == null ? new DynamicObject(modelType) : BusinessDataServiceHelper.loadSingle(pk, formId);
        view.model = new AbstractFormDataModel(modelType, data) {
        };
        SessionManager.getCurrent().put(view);
        EventObject event = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(event));
        if (pk == null) {
            view.plugins.forEach(p -> p.afterCreateNewData(event));
        }
        view.plugins.forEach(p -> p.beforeBindData(event));
        view.plugins.forEach(p -> p.afterBindData(event));
        return view;
    }

    private static AbstractFormPlugin newPlugin(String className, IFormView view) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setView(view);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks a control; only plug-ins that registered its key hear it. */
    public void click(String key) {
        EventObject event = new EventObject(getControl(key));
        plugins.stream().filter(p -> p.listensToClick(key)).forEach(p -> p.click(event));
    }

    /**
     * Runs an operation: save and submit store the data object unless a must-input header field
     * is empty; other keys do nothing more. Gives null when a plug-in cancelled it.
     */
    public OperationResult invokeOperation(String key) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(key) {
        });
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult(true, null);
        if ("save".equals(key) || "submit".equals(key)) {
            String empty = emptyMustInput();
            if (empty == null) {
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            } else {
                result = new OperationResult(false, "请填写“" + empty + "”。");
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(key, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private String emptyMustInput() {
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (((DynamicSimpleProperty) property).isMustInput() && StringUtils.isBlank(model.getValue(property.getName()))) {
                return property.getDisplayName().toString();
            }
        }
        return null;
    }

    public void clientCallBack(String name) {
        ClientCallBackEvent event = new ClientCallBackEvent(this, name);
        plugins.forEach(p -> p.clientCallBack(event));
    }

    /** Answers the upload a plug-in asked for with the file at that path. */
    public void upload(String path) {
        if (uploadAsked) {
            uploadAsked = false;
            EventObject event = new EventObject(path);
            plugins.forEach(p -> p.afterUpload(event));
        }
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    /** The grid of an entry, the editor of a field by its type, or a control the metadata lists. */
    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            controls.put(key, control);
        }
        return control;
    }

    private Control createControl(String key) {
        IDataEntityProperty property = model.getProperty(key);
        if (property instanceof EntryProp) {
            return ((EntryProp) property).isTree() ? new TreeEntryGrid(key) : new EntryGrid(key);
        }
        if (property instanceof BasedataProp) {
            return new BasedataEdit(key, property);
        }
        if (property != null) {
            return "combo".equals(((DynamicSimpleProperty) property).getType()) ? new ComboEdit(key, property) : new FieldEdit(key, property);
        }
        List<String> control = model.getDataEntityType().getControls().get(key);
        return control == null ? null : new Control(key, new LocaleString(control.get(1)));
    }

    @Override
    public void showLoading(LocaleString text) {
        // Only the flag is recorded; the text argument is dropped in this stub, while the platform
        // shows that text to the user while the page is loading.
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * The row argument is ignored, so each key gets one enabled flag for the whole page in this
     * stub, whatever row is passed, while the platform applies the setting to the given entry row
     * only.
     */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void updateView(String key) {
        refreshed.add(key);
    }

    /** Pushes the other page's changes to the client: nothing to do without a client. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String path) {
        downloads.add(path);
    }

    @Override
    public void showUpload() {
        uploadAsked = true;
    }
}
