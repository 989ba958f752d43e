/* Stand-in for Liferay's com.liferay.portal.kernel.settings.Settings, which no registry here serves: the base of
   ModifiableSettings, which adds every member its users call. */
package com.liferay.portal.kernel.settings;

public interface Settings {
}
