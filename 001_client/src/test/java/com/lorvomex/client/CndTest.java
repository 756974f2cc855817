/*
 * Checks the cnd_ conditional commands by running batches through the started MIDlet and reading
 * memory back. Each condition guards a mem_set of *R, and a mem_set of *Z after cnd_end shows the
 * batch goes on past the block. An if/elseif/else chain is then tried with three values of *N.
 */
package com.lorvomex.client;

import static com.lorvomex.client.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2, cnd_ chains. */
public class CndTest {
    @Test
    public void conditions() throws Exception {
        start();
        send("mem_set(*N,3)#mem_set(*S,abc)");
        // Per these lists, *N==03 holds for 3 but *N=03 does not, a bare reference holds when set,
        // and ! negates.
        String[] yes = {"*N<5", "*N>2", "*N==03", "*S=abc", "*N", "!*N<2", "!*NONE"};
        String[] no = {"*N<3", "*N>3", "*N==4", "*N=03", "*NONE", "!*N", "*S=abd"};
        // One loop runs over both lists: the first yes.length indices expect "y", and the rest
        // expect the empty *R that mem_clr leaves.
        for (int i = 0; i < yes.length + no.length; i++) {
            String c = i < yes.length ? yes[i] : no[i - yes.length];
            send("mem_clr(*R)#cnd_if(" + c + ")#mem_set(*R,y)#cnd_end#mem_set(*Z,z)");
            assertEquals(c, i < yes.length ? "y" : "", value("*R"));
            assertEquals("z", value("*Z"));
        }
        // Each branch closes with its own cnd_end before the next cnd_elseif or cnd_else starts.
        String chain = "#mem_set(*R,a)#cnd_end#cnd_elseif(*N>2)#mem_set(*R,b)#cnd_end#cnd_else#mem_set(*R,c)#cnd_end";
        send("cnd_if(*N>5)" + chain);
        assertEquals("b", value("*R"));
        send("cnd_if(*N>1)" + chain);
        assertEquals("a", value("*R"));
        // With *N at 0, neither *N>5 nor *N>2 holds, so only the cnd_else branch sets *R, to c.
        send("mem_set(*N,0)#cnd_if(*N>5)" + chain);
        assertEquals("c", value("*R"));
    }
}
