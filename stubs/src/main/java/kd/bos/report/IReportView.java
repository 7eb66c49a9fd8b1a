// Stand-in for the host platform's report view: a form view (see kd.bos.form.IFormView).
package kd.bos.report;

import kd.bos.form.IFormView;

public class IReportView extends IFormView {
}
