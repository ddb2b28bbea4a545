#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"
#import "Shaders/Post/WorldPosition.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
uniform vec2 m_PixelSize;
uniform float m_FocusDistance;
uniform float m_FocusRange;
uniform float m_BlurScale;
uniform float m_BlurThreshold;
uniform float m_YClip;

varying vec2 texCoord;

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    float depth = getDepth(m_DepthTexture, texCoord).r;
    vec3 world = getWorldPosition(texCoord, depth);

    // Only what lies below the clip height is blurred
    if( world.y > m_YClip ) {
        gl_FragColor = color;
        return;
    }

    float dist = distance(world, m_CameraPosition);
    float unfocus = clamp(abs(dist - m_FocusDistance) / max(m_FocusRange, 0.0001), 0.0, 1.0);
    if( unfocus < m_BlurThreshold ) {
        gl_FragColor = color;
        return;
    }

    // Two rings of taps around the pixel
    vec2 o = m_PixelSize * m_BlurScale * unfocus;
    vec4 sum = vec4(0.0);
    sum += getColor(m_Texture, texCoord + vec2( o.x, 0.0));
    sum += getColor(m_Texture, texCoord + vec2(-o.x, 0.0));
    sum += getColor(m_Texture, texCoord + vec2(0.0,  o.y));
    sum += getColor(m_Texture, texCoord + vec2(0.0, -o.y));
    sum += getColor(m_Texture, texCoord + vec2( o.x,  o.y));
    sum += getColor(m_Texture, texCoord + vec2(-o.x,  o.y));
    sum += getColor(m_Texture, texCoord + vec2( o.x, -o.y));
    sum += getColor(m_Texture, texCoord + vec2(-o.x, -o.y));
    sum += getColor(m_Texture, texCoord + vec2( 2.0 * o.x, 0.0));
    sum += getColor(m_Texture, texCoord + vec2(-2.0 * o.x, 0.0));
    sum += getColor(m_Texture, texCoord + vec2(0.0,  2.0 * o.y));
    sum += getColor(m_Texture, texCoord + vec2(0.0, -2.0 * o.y));
    vec4 blurred = sum / 12.0;

    gl_FragColor = mix(color, blurred, unfocus);
}
