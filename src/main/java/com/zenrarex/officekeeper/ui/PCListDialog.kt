/*
 * Lists the session's PC names and, on a tap, makes that PC the selected one through selectPc and
 * closes. The opening screen reads the choice back from the application session.
 */
package com.zenrarex.officekeeper.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zenrarex.officekeeper.OfficeKeeperActivity
import com.zenrarex.officekeeper.R

/**
 * PC 선택 Dialog. 선택한 PC 는 결과 데이터가 아니라 app 을 통해 전달된다.
 */
class PCListDialog : OfficeKeeperActivity(), AdapterView.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pclist)

        val listView = findViewById<ListView>(R.id.pclist_listview_list)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, app.pcList.map { it.name })
        listView.onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The row position equals the index in app.pcList, because the adapter maps that list in
        // the same order.
        selectPc(position)
        finish()
        overridePendingTransition(R.anim.faid_in, R.anim.faid_out)
    }
}
