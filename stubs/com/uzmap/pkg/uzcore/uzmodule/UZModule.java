/*
 * Stand-in for the hybrid-app host's module base class, with only the members that modules here
 * call: the app's Context, a feature's param from the app's config.xml, and real paths.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    /**
     * Reads {@code <feature name="feature"><param name="param" value="…"/></feature>} from the
     * config.xml; "" when there is no such param.
     */
    public String getFeatureValue(String feature, String param) {
        try {
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(webView.getConfig()).getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element element = (Element) features.item(i);
                if (!feature.equals(element.getAttribute("name"))) continue;
                NodeList params = element.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element p = (Element) params.item(j);
                    if (param.equals(p.getAttribute("name"))) return p.getAttribute("value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * fs:// stands for the app's files folder; any other path is returned as it is.
     */
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return context().getFilesDir().getAbsolutePath() + "/" + path.substring("fs://".length());
        }
        return path;
    }
}
