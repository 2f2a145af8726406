/*
 * Maps a keyLoad XML element: its text becomes value and its required version attribute becomes
 * version.
 */
package br.com.midenor.easypayment.data.domain.response.server;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "keyLoad")
public class PublicKey {
    @Text
    public String value = "";

    @Attribute
    public String version = "";

}
