package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.tallevex.carmen.utils.CarmenGlideModule;
import com.tallevex.carmen.utils.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by name at start-up to find the app's module (utils/CarmenGlideModule)
 * and the factory of its request managers. Glide's annotation processor would write it; it is
 * kept here by hand because that processor would also write again the GlideRequests, GlideRequest
 * and GlideOptions classes that the app already holds.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
	private final CarmenGlideModule appGlideModule;

	public GeneratedAppGlideModuleImpl(Context context) {
		appGlideModule = new CarmenGlideModule();
	}

	@Override
	public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
		appGlideModule.applyOptions(context, builder);
	}

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
		appGlideModule.registerComponents(context, glide, registry);
	}

	@Override
	public boolean isManifestParsingEnabled() {
		return appGlideModule.isManifestParsingEnabled();
	}

	@NonNull
	@Override
	public Set<Class<?>> getExcludedModuleClasses() {
		return Collections.emptySet();
	}

	@NonNull
	@Override
	RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
		return new RequestManagerRetriever.RequestManagerFactory() {
			@NonNull
			@Override
			public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
					@NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
				return new GlideRequests(glide, lifecycle, treeNode, context);
			}
		};
	}
}
