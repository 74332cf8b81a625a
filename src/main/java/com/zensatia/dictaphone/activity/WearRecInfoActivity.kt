/*
 * Shows one recording's details: the file from "extra_file", sent by WearActivity.onFileSelected,
 * is cast as non-null and selected in the service.
 */
package com.zensatia.dictaphone.activity

import android.os.Bundle
import com.zensatia.dictaphone.R
import com.zensatia.dictaphone.util.RecordFile

class WearRecInfoActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    initActivity(this)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_rec_info)
    val file = intent.getSerializableExtra("extra_file") as RecordFile
    getService().selectFile(file)
  }
}
