package com.tallevex.carmen.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * This class is an app GlideModule used
 * to generate 'GlideApp' object.
 */
@GlideModule
class CarmenGlideModule() : AppGlideModule() {

}
