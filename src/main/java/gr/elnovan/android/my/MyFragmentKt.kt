package gr.elnovan.android.my
