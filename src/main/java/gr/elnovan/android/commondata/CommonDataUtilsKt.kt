package gr.elnovan.android.commondata
