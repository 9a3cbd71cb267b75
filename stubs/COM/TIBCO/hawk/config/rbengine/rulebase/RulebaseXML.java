// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase;

import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes a rulebase as XML: ruleBase (name, author) holding rules, each with its dataSource (agent and
 * method) and its tests; a test holds its operator tree and its consequenceActions. Values are
 * written as argument or dataElement elements with their Java type and text.
 */
public class RulebaseXML {
    private final Rulebase rulebase;

    public RulebaseXML(Rulebase rulebase) {
        this.rulebase = rulebase;
    }

    public String getXMLString() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("ruleBase");
            root.setAttribute("name", rulebase.getName());
            if (rulebase.getAuthor() != null) {
                root.setAttribute("author", rulebase.getAuthor());
            }
            doc.appendChild(root);
            for (Rule rule : rulebase.getRules()) {
                Element r = child(root, "rule");
                r.setAttribute("name", rule.getName());
                DataSource ds = rule.getDataSource();
                if (ds != null) {
                    Element d = child(r, "dataSource");
                    d.setAttribute("microAgent", ds.getMicroAgentName());
                    method(d, ds.getMethod());
                }
                for (Test test : rule.getTests()) {
                    Element t = child(r, "test");
                    t.setAttribute("name", test.getName());
                    if (test.getOperator() != null) {
                        operator(t, test.getOperator());
                    }
                    for (ConsequenceAction action : test.getConsequenceActions()) {
                        Element a = child(t, "consequenceAction");
                        a.setAttribute("microAgent", action.getMicroAgentName());
                        a.setAttribute("performPolicy", action.getPerformActionPolicy().getName());
                        method(a, action.getMethod());
                    }
                }
            }
            Transformer out = TransformerFactory.newInstance().newTransformer();
            out.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter text = new StringWriter();
            out.transform(new DOMSource(doc), new StreamResult(text));
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element child(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    private static void method(Element parent, MethodInvocation mi) {
        if (mi == null) {
            return;
        }
        Element m = child(parent, mi instanceof MethodSubscription ? "methodSubscription" : "methodInvocation");
        m.setAttribute("name", mi.getMethodName());
        if (mi instanceof MethodSubscription && ((MethodSubscription) mi).getInterval() > 0) {
            m.setAttribute("interval", Long.toString(((MethodSubscription) mi).getInterval()));
        }
        for (DataElement de : mi.getArguments()) {
            value(m, "dataElement", de.getValue()).setAttribute("name", de.getName());
        }
    }

    private static void operator(Element parent, Operator op) {
        Element o = child(parent, "operator");
        o.setAttribute("class", op.getOperatorClass());
        for (Object arg : op.getArguments()) {
            if (arg instanceof Operator) {
                operator(o, (Operator) arg);
            } else {
                value(o, "argument", arg);
            }
        }
    }

    private static Element value(Element parent, String name, Object value) {
        Element v = child(parent, name);
        if (value != null) {
            v.setAttribute("type", value.getClass().getName());
            v.setTextContent(value.toString());
        }
        return v;
    }
}
