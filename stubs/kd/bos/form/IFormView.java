// Stand-in for the host platform: a page, its model and what it shows.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IFormView getParentView();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    PageCache getPageCache();

    Control getControl(String key);

    void showLoading(LocaleString text);

    void hideLoading();

    void addClientCallBack(String name);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void close();

    void returnDataToParent(Object data);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void updateView(String key);

    void sendFormAction(IFormView view);

    /** Hands a file to the client. */
    void download(String path);

    /** Asks the client for a file; the host answers with the upload event. */
    void showUpload();
}
