/*
 * Stand-in for the maker's SWT resource manager (not served by any registry): colours, fonts and
 * images, each made once and kept until its owner's resources are disposed.
 */
package com.st.stm32cube.ide.common.ui.oss.resources;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public class SWTResourceManager {

	/**
	 * Owner (a bundle, or this class for its own icons) to its resources by key.
	 */
	private static final Map<Object, Map<String, Resource>> fResources = new HashMap<>();

	/**
	 * The display's system colour of that SWT.COLOR_* id, which the display owns.
	 */
	public static Color getColor(final int systemColorId) {
		return Display.getCurrent().getSystemColor(systemColorId);
	}

	public static Font getFont(final Bundle bundle, final String name, final int size, final int style) {
		return (Font) get(bundle, "font:" + name + ':' + size + ':' + style, //$NON-NLS-1$
				() -> new Font(Display.getCurrent(), name, size, style));
	}

	/**
	 * An image from the bundle's icons/ folder.
	 */
	public static Image getImage(final Bundle bundle, final String file) {
		return (Image) get(bundle, "image:" + file, //$NON-NLS-1$
				() -> createImage(() -> bundle.getEntry("icons/" + file).openStream())); //$NON-NLS-1$
	}

	/**
	 * One of the common icons that lie beside this class.
	 */
	public static Image getOssImage(final String file) {
		return (Image) get(SWTResourceManager.class, "image:" + file, //$NON-NLS-1$
				() -> createImage(() -> SWTResourceManager.class.getResourceAsStream(file)));
	}

	public static synchronized void dispose(final Bundle bundle) {
		final Map<String, Resource> resources = fResources.remove(bundle);
		if (resources != null) {
			resources.values().forEach(Resource::dispose);
		}
	}

	private static Image createImage(final Callable<InputStream> source) {
		try (InputStream in = source.call()) {
			return new Image(Display.getCurrent(), in);
		} catch (final Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static synchronized Resource get(final Object owner, final String key, final Supplier<Resource> factory) {
		return fResources.computeIfAbsent(owner, o -> new HashMap<>()).computeIfAbsent(key, k -> factory.get());
	}
}
