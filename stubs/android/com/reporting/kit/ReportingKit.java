// Stand-in for the crash-reporting kit (see KitInitializer): reports nothing.
package com.reporting.kit;

public class ReportingKit {
}
