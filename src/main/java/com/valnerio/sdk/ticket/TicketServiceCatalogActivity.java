/*
 * Lets the user pick a service catalog entry through five fixed rows: a top category, a
 * subcategory and three item levels, each deeper row narrowed by the one above it. Tapping a row
 * records its index in currentLevel and requests either the top catalogs or the children of the
 * catalog held by the row above. onSuccess then opens a picker dialog, and the chosen entry is
 * written into the rows by updateLevelItems. The save button returns the deepest chosen catalog
 * under "svcCtg".
 */
package com.valnerio.sdk.ticket;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.ServiceCatalog;
import com.valnerio.sdk.entity.ServiceCatalogResult;
import com.valnerio.sdk.entity.StringObject;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.ticket.adapter.DialogServiceCatalogAdapter;
import com.valnerio.sdk.ticket.adapter.ServiceCatalogAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class TicketServiceCatalogActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RequestListener<ServiceCatalogResult>
{
    private ListView catalogList;
    private ServiceCatalogAdapter adapter;

    /**
     * Index of the last tapped row. onSuccess uses it for the dialog title, and the dialog's click
     * handler uses it as the row to fill, so both read the value that was set before the request.
     */
    private int currentLevel;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_service_catalog);
        initViews();
    }


    private void initViews() {
        initTitle("服务目录", "finish");
        setFinishClick("保存", this);

        catalogList = findViewById(R.id.lv_ticket_svc_catalog_list);

        adapter = new ServiceCatalogAdapter(this);
        // Each row starts with its default label and no catalog; a row's obj holds its
        // ServiceCatalog once one is chosen.
        List<StringObject> list = new ArrayList();
        list.add(new StringObject("大类", null));
        list.add(new StringObject("子类", null));
        list.add(new StringObject("条目", null));
        list.add(new StringObject("条目", null));
        list.add(new StringObject("条目", null));
        adapter.addList(list);

        catalogList.setAdapter(adapter);
        catalogList.setOnItemClickListener(this);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_common_finish) {
            ServiceCatalog svcCtg = getSelectedCatalog();
            Intent data = getIntent().putExtra("svcCtg", svcCtg);
            setResult(RESULT_OK, data);
            finish();
        }
    }


    /**
     * Walks the rows from last to first and returns the first catalog it finds, so the deepest
     * filled row wins. With no row filled, the result is null.
     */
    private ServiceCatalog getSelectedCatalog() {
        ServiceCatalog catalog = null;

        List<StringObject> list = adapter.getList();
        ListIterator<StringObject> it = list.listIterator(list.size());

        while (it.hasPrevious()) {
            StringObject obj = it.previous();
            if (obj.obj != null) {
                catalog = (ServiceCatalog) obj.obj;
                break;
            }
        }
        return catalog;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 always fetches the top level. Rows 1 to 4 fetch the children of the catalog in the
        // row just above, and nothing is requested while that row is still empty.
        switch (position) {
            case 0:
                currentLevel = 0;
                TicketHttp.getInstance().getTopServiceCatalog(this);
                break;
            case 1:
                currentLevel = 1;
                loadChildCatalogs(0);
                break;
            case 2:
                currentLevel = 2;
                loadChildCatalogs(1);
                break;
            case 3:
                currentLevel = 3;
                loadChildCatalogs(2);
                break;
            case 4:
                currentLevel = 4;
                loadChildCatalogs(3);
                break;
        }
    }


    private void showCatalogDialog(String title, List<ServiceCatalog> list) {
        // A response can arrive after the screen has started closing; no dialog is shown then.
        if (isFinishing()) {
            return;
        }
        // The layout is set after show(), once the dialog has created its own window content, so
        // the custom layout is not overwritten.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_ticket_svc_catalog);
        TextView textView = window.findViewById(R.id.tv_svc_ctg_title);
        textView.setText(title);

        ListView catalogList = window.findViewById(R.id.lv_svc_ctg_list);
        final DialogServiceCatalogAdapter dialogAdapter = new DialogServiceCatalogAdapter(this);

        // A "-" entry is inserted at the top of the fetched list itself; choosing it clears the
        // row instead of filling it.
        ServiceCatalog sc = new ServiceCatalog();
        sc.name = "-";
        list.add(0, sc);
        dialogAdapter.addList(list);
        catalogList.setAdapter(dialogAdapter);

        catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateLevelItems(currentLevel, dialogAdapter.getItem(position));       //切换级别列表显示
                dialog.dismiss();
            }
        });
    }


    /**
     * Row startLevel takes the chosen catalog, every row below it is reset to its default label
     * with no catalog, and rows above are kept. For example, choosing X from the row-1 dialog sets
     * row 1 to X and resets rows 2 to 4, while choosing "-" there resets rows 1 to 4.
     */
    private void updateLevelItems(int startLevel, ServiceCatalog sc) {
        int len = adapter.getCount();
        for (int i = startLevel; i < len; i++) {
            StringObject bean = adapter.getItem(i);
            if ("-".equals(sc.name) || i > startLevel) {    //显示默认值
                switch (i) {
                    case 0: bean.title = "大类"; break;
                    case 1: bean.title = "子类"; break;
                    case 2:
                    case 3:
                    case 4:
                        bean.title = "条目";
                        break;
                }
                bean.obj = null;
            } else {                                        //显示所选条目
                bean.title = sc.name;
                bean.obj = sc;
            }
        }
        adapter.notifyDataSetChanged();
    }


    private void loadChildCatalogs(int section) {
        StringObject item = adapter.getItem(section);
        ServiceCatalog catalog = (ServiceCatalog) item.obj;
        if (catalog != null) {
            String id = String.valueOf(catalog.id);
            TicketHttp.getInstance().getChildServiceCatalog(id, this);
        }
    }


    @Override
    public void onSuccess(ServiceCatalogResult result, boolean fresh) {
        // A missing or empty result opens no dialog.
        if (result != null && result.serviceCatalogs.size() > 0) {
            String title = "";
            switch (currentLevel) {
                case 0: title = "请选择大类"; break;
                case 1: title = "请选择子类"; break;
                case 2:
                case 3:
                case 4:
                    title = "请选择条目"; break;
            }
            showCatalogDialog(title, result.serviceCatalogs);
        }
    }


    /**
     * A failed request shows nothing and leaves the rows unchanged.
     */
    @Override
    public void onFailure(HttpErrorInfo errorInfo) {

    }
}
