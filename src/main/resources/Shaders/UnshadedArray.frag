#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform sampler2DArray m_ColorMap;

varying vec3 texCoord;

void main() {
    gl_FragColor = texture2DArray(m_ColorMap, texCoord);
}
