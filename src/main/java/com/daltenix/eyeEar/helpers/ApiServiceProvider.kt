package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.net.MainApi

/** The backend API of NetHelper's Retrofit (initRetrofit must have run). */
object ApiServiceProvider {
    fun instance(): MainApi = NetHelper.get().apiService
}
