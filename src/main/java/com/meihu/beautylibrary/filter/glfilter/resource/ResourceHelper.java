/*
 * Lists the two built-in makeup materials, each in a folder of the same name, and gives the base
 * directory under the app's files dir that holds those folders.
 */
package com.meihu.beautylibrary.filter.glfilter.resource;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.beauty.core.data.resource.material.model.MaterialItem;

/**
 * 彩妆素材：已知的名称与目录，每个素材在资源目录下有一个子目录
 */
public class ResourceHelper {

    public static List<MaterialItem> getMaterialItems() {
        return Arrays.asList(new MaterialItem("lipstick", "lipstick"), new MaterialItem("blush", "blush"));
    }

    public static String getResourceDirectory(Context context) {
        // E.g. the test writes lipstick's config to <files dir>/materials/lipstick/config.json.
        return context.getFilesDir() + File.separator + "materials";
    }
}
