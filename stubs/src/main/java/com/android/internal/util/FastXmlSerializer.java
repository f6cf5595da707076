// Stand-in for Android's com.android.internal.util.FastXmlSerializer, which no registry serves.
// It hands all the work on to kxml2's XmlSerializer, which also has the indent-output feature.
package com.android.internal.util;

import org.kxml2.io.KXmlSerializer;

public class FastXmlSerializer extends KXmlSerializer {
}
