/*
 * Checks that adding an attached container to a scene with CLONE yields a Container copy that
 * holds the original's one child and one animation.
 */
package com.peltatec.engine.objects;

import static org.junit.Assert.assertEquals;

import com.peltatec.engine.animations.texture.Blend;

import org.junit.Test;

public class ContainerTest {

    @Test
    public void cloneAttachmentCopiesChildrenAndAnimations() {
        Scene scene = new Scene();
        Container group = (Container) scene.attach(new Container());
        group.attachChild(new Container());
        group.attachAnimation(new Blend());

        Container copy = (Container) scene.add(group, Scene.AttachmentType.CLONE);

        assertEquals(1, copy.getNumChildren());
        assertEquals(1, copy.getAnimCount());
    }
}
