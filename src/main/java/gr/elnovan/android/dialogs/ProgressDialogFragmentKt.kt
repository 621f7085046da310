package gr.elnovan.android.dialogs
