/*
 * Holds one drawable mesh for OpenGL ES 1.x. Array setters copy Java arrays into direct
 * native-order buffers and record their GL element type, other setters store color, texture,
 * blend, stencil and fog state, and Translate, Rotate and Scale push onto a transform stack. Draw
 * issues all of this as fixed-function calls and then empties the stack, so animations must push
 * their transforms again before every frame. A vertex index buffer must be set before a visible
 * object is drawn.
 */
package com.samsung.graphics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class GLObject implements Cloneable {

    /**
     * 0x10000 is 1.0 in the 16.16 fixed-point format used for GL_FIXED data, so each table entry
     * is 0 or 1.
     */
    int one = 0x10000;

    int[] colors = { 
        0, 0, 0, one, 
        one, 0, 0, one,
        one, one, 0, one, 
        0, one, 0, one, 
        0, 0, one, one, 
        one, 0, one, one, 
        one, one, one, one,
        0, one, one, one 
    };
            
    /**
     * Each buffer is paired with the GL type constant of its elements, which Draw passes to the
     * matching pointer call.
     */
    Buffer m_vbuf;
    int m_vt;
    Buffer m_cbuf;
    int m_ct;
    Buffer m_bbuf;
    int m_bt;

    Buffer m_fogbuf;

    short[] m_vertices = null;
    short m_vertex_count = 0;

    byte[] m_vertex_index = null;
    short m_vertex_index_count = 0;

    float[] m_texture_coord = null;
    short m_texture_coord_count = 0;

    Buffer m_fbuf;
    int m_ft;

    int m_texture_id = 0;

    float m_r = 0;
    float m_g = 0;
    float m_b = 0;
    float m_a = 0;

    boolean m_stencil = false;

    boolean m_blend = false;

    boolean m_visible = true;

    int m_stencil_func;
    int m_ref;
    int m_mask;
    int m_fail;
    int m_zfail;
    int m_zpass;

    /**
     * Transforms queued for the next Draw only; Draw clears them when it finishes.
     */
    Stack<GLTransform> m_transform = new Stack<GLTransform>();
    boolean m_color = false;

    float m_alpha = 1;
    boolean m_fog;

    int m_sfactor = 770; // GL_SRC_ALPHA
    int m_dfactor = 771; // GL_ONE_MINUS_SRC_ALPHA


    public GLObject() 
    {
    }
    
    /**
     * Object.clone is shallow, so the copy shares the buffers and the transform stack with this
     * object. Returns null if cloning throws.
     */
    public Object copy() {
        Object obj = null;
        try {
            obj = clone();
        } catch (CloneNotSupportedException e) {
        }
        return obj;
    }


    public void SetVisible(boolean visible)
    {
	  m_visible = visible;
    }

    public void SetVertices(byte[] b)
    {
	  m_vbuf = MakeBuffer(b);
	  m_vt = GL10.GL_BYTE;
    }

    public void SetVertices(float[] b)
    {
	  m_vbuf = MakeBuffer(b);
	  m_vt = GL10.GL_FLOAT;
    }

    public void SetVertices(int[] b)
    {
	  m_vbuf = MakeBuffer(b);
	  m_vt = GL10.GL_FIXED;
    }

    public void SetVertices(short[] b)
    {
	  m_vbuf = MakeBuffer(b);
	  m_vt = GL10.GL_SHORT;
    }

    public void SetColor(byte[] b)
    {
	  m_cbuf = MakeBuffer(b);
	  m_ct = GL10.GL_UNSIGNED_BYTE;
    }

    public void SetColor(float[] b)
    {
	  m_cbuf = MakeBuffer(b);
	  m_ct = GL10.GL_FLOAT;
    }

    public void SetColor(int[] b)
    {
	  m_cbuf = MakeBuffer(b);
	  m_ct = GL10.GL_FIXED;
    }

    public void SetColor(short[] b)
    {
	  m_cbuf = MakeBuffer(b);
	  m_ct = GL10.GL_SHORT;
    }

    public void SetTextureCoord(byte[] b)
    {
	  m_fbuf = MakeBuffer(b);
	  m_ft = GL10.GL_BYTE;
    }

    public void SetTextureCoord(float[] b)
    {
	  m_fbuf = MakeBuffer(b);
	  m_ft = GL10.GL_FLOAT;
    }

    public void SetTextureCoord(int[] b)
    {
	  m_fbuf = MakeBuffer(b);
	  m_ft = GL10.GL_FIXED;
    }

    public void SetTextureCoord(short[] b)
    {
	  m_fbuf = MakeBuffer(b);
	  m_ft = GL10.GL_SHORT;
    }

    public void SetVertexIndex(byte[] b)
    {
	  m_bbuf = MakeBuffer(b);
	  m_bt = GL10.GL_UNSIGNED_BYTE;
    }

    public void SetVertexIndex(short[] b)
    {
	  m_bbuf = MakeBuffer(b);
	  m_bt = GL10.GL_UNSIGNED_SHORT;
    }

    public void SetFogColor(float r, float g, float b, float a)
    {
	  float[] f = {r,g,b,a };
	  m_fogbuf = MakeBuffer(f);
    }
    
    Buffer MakeBuffer(byte[] b)
    {
        // Direct, native-order memory lets GL read the data, and position 0 makes it read from the
        // start.
        ByteBuffer bb = ByteBuffer.allocateDirect(b.length);
        bb.order(ByteOrder.nativeOrder());
        bb.put(b);
        bb.position(0);
        return bb;
    }

    Buffer MakeBuffer(float[] f)
    {
        // Four bytes per float. The FloatBuffer view returned here is the type that Draw casts the
        // fog buffer to.
        ByteBuffer bb = ByteBuffer.allocateDirect(f.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(f);
        fb.position(0);
        return fb;
    }

    Buffer MakeBuffer(short[] s)
    {
        ByteBuffer bb = ByteBuffer.allocateDirect(s.length * 2);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer sb = bb.asShortBuffer();
        sb.put(s);
        sb.position(0);
        return sb;
    }

    Buffer MakeBuffer(int[] i)
    {
        ByteBuffer bb = ByteBuffer.allocateDirect(i.length * 4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ib = bb.asIntBuffer();
        ib.put(i);
        ib.position(0);
        return ib;
    }

    public void SetTextureID(int id)
    {
	  m_texture_id = id;
    }

    public void SetColor(float r, float g, float b,float a)
    {
	  m_r = r;
	  m_g = g;
	  m_b = b;
	  m_a = a;
	  m_color = true;
    }

    public void SetColor(int r)
    {
	  // Splits the int, high byte first, into one RGBA unsigned-byte color: 0x11223344 becomes
	  // {0x11, 0x22, 0x33, 0x44}.
	  byte[] b = { (byte) (r >> 24), (byte) (r >> 16), (byte) (r >> 8),(byte) r };
	  SetColor(b);
    }

    public void SetFogColor(int c)
    {
	  // Uses only the low 24 bits as RGB and fixes alpha at 0.9: 0xFF8000 gives about (1.0, 0.502,
	  // 0.0, 0.9).
	  int r = ((c >> 16) & 0xff);
	  int g = ((c >> 8) & 0xff);
	  int b = (c & 0xff);
	  SetFogColor(r/255f,g/255f,b/255f,0.9f);
    }

    /**
     * Also enables blending, because Draw applies m_alpha only when m_blend is set.
     */
    public void SetAlpha(float rx)
    {
	  m_alpha = rx ;
	  EnableBlend(true);
    }

    public void Translate(float x, float y, float z)
    {
	  // A pushed transform lasts only until the next Draw, which clears the stack.
	  m_transform.push(new GLTranslation(x, y, z));
    }

    public void Rotate(float angle, float x, float y, float z)
    {
	  m_transform.push(new GLRotation(angle, x, y, z));
    }

    public void Scale(float x, float y, float z)
    {
	  m_transform.push(new GLScale(x, y, z));
    }

    public void EnableStencil(boolean enable)
    {
	  m_stencil = enable;
    }

    public void StencilFunc(int func, int ref, int mask)
    {
	  m_stencil_func = func;
	  m_ref = ref;
	  m_mask = mask;
    }

    public void StencilOp(int fail, int zfail, int zpass)
    {
	  m_fail = fail;
	  m_zfail = zfail;
	  m_zpass = zpass;
    }

    public void EnableBlend(boolean enable)
    {
	  m_blend = enable;
    }
    
    public void Fog(boolean e)
    {
        m_fog = e;
    }

    public void BlendFunc(int sfactor, int dfactor)
    {
	  m_sfactor = sfactor;
	  m_dfactor = dfactor;
    }

    public void Draw(GL10 gl)
    {
	  if (gl == null)
	  {
	      return;
	  }

	  if (m_visible)
	  {
            // Starts from the identity matrix so transforms from earlier objects or frames don't
            // accumulate.
            gl.glLoadIdentity();

	      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

	      if(m_fog){
	          gl.glEnable(GL10.GL_FOG);
              gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
              gl.glFogf(GL10.GL_FOG_START, -100);
              gl.glFogf(GL10.GL_FOG_END, 20);
              // Requires SetFogColor to have been called first, because the cast expects the
              // FloatBuffer that call builds.
              gl.glFogfv(GL10.GL_FOG_COLOR, (FloatBuffer)m_fogbuf);
              gl.glFogf(GL10.GL_FOG_DENSITY, 5.0f); 
	      }

	      if(m_blend)
	      {
		    gl.glEnable(GL10.GL_BLEND);
		    // A white color carrying m_alpha fades the whole object; when m_color is set, the
		    // later glColor4f call replaces it.
		    gl.glColor4f(1.0f, 1.0f, 1.0f, m_alpha);
		    gl.glBlendFunc(m_sfactor, m_dfactor);
	      }

	      if (m_texture_id != 0)
	      {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Two texture coordinates per vertex.
		gl.glTexCoordPointer(2, m_ft, 0, m_fbuf);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_texture_id);
	      }

	      if(m_cbuf != null)
	      	gl.glColorPointer(4, m_ct, 0, m_cbuf);

	      if(m_color)
		gl.glColor4f(m_r, m_g, m_b,m_a);

	      // Three coordinates per vertex.
	      if(m_vbuf != null)
	      	gl.glVertexPointer(3, m_vt, 0, m_vbuf);
 
	      if(m_stencil)
	      {
		  gl.glStencilFunc(m_stencil_func, m_ref, m_mask);
		  gl.glStencilOp(m_fail, m_zfail, m_zpass);
	      }

	      // Walks the stack from the top down. The transform pushed last is issued first and the
	      // one pushed first is issued last, which in GL means the first-pushed transform acts on
	      // the vertices first.
	      for (int i = m_transform.size(); i > 0; i--)
	      {
		    GLTransform t = m_transform.elementAt(i - 1);
		    t.Transform(gl);
	      }

	      // The index count is the buffer capacity, which for the ShortBuffer built by
	      // MakeBuffer(short[]) is measured in shorts. Every index set by SetVertexIndex is drawn
	      // as one triangle strip.
	      gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, m_bbuf.capacity(), m_bt, m_bbuf);
	     
	      if (m_texture_id != 0)
		gl.glDisable(GL10.GL_TEXTURE_2D);

	      if(m_blend)
		gl.glDisable(GL10.GL_BLEND);
            
	      if(m_fog)
	          gl.glDisable(GL10.GL_FOG);

	      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	  }
  
	  // Runs even when the object is invisible, so queued transforms never carry over to the next
	  // frame.
	  MakeIdentity();
    }

    void MakeIdentity()
    {
	  m_transform.clear();
    }

    /**
     * One queued matrix operation, replayed onto the current GL matrix during Draw.
     */
    public abstract class GLTransform
    {
	  abstract void Transform(GL10 gl);
    }

    public class GLTranslation extends GLTransform
    {
	  float m_x;
	  float m_y;
	  float m_z;

	  GLTranslation(float x, float y, float z)
	  {
	      m_x = x;
	      m_y = y;
	      m_z = z;
	  }

	  void Transform(GL10 gl)
	  {
	      gl.glTranslatef(m_x, m_y, m_z);
	  }
    }

    public class GLRotation extends GLTransform
    {
	  float m_angle;
	  float m_rx;
	  float m_ry;
	  float m_rz;

	  GLRotation(float angle, float rx, float ry, float rz)
	  {
	      m_angle = angle;
	      m_rx = rx;
	      m_ry = ry;
	      m_rz = rz;
	  }

	  void Transform(GL10 gl)
	  {
	      gl.glRotatef(m_angle, m_rx, m_ry, m_rz);
	  }
    }

    public class GLScale extends GLTransform
    {
	  float m_sx;
	  float m_sy;
	  float m_sz;

	  GLScale(float sx, float sy, float sz)
	  {
	      m_sx = sx;
	      m_sy = sy;
	      m_sz = sz;
	  }

	  void Transform(GL10 gl)
	  {
	      gl.glScalef(m_sx, m_sy, m_sz);
	  }
    }


  
}
