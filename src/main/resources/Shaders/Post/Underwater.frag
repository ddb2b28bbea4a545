#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"
#import "Shaders/Post/WorldPosition.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
uniform vec2 m_PixelSize;
uniform float m_WaterLevel;
uniform vec4 m_WaterColor;
uniform float m_BlurDistance;
uniform float m_BlurScale;
uniform float m_AttenuationDistance;

varying vec2 texCoord;

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    float depth = getDepth(m_DepthTexture, texCoord).r;
    vec3 world = getWorldPosition(texCoord, depth);
    vec3 cam = m_CameraPosition;
    float total = distance(world, cam);

    // How far the view ray to this pixel runs below the water level
    float under = 0.0;
    if( cam.y < m_WaterLevel ) {
        if( world.y < m_WaterLevel ) {
            under = total;
        } else {
            under = total * (m_WaterLevel - cam.y) / max(world.y - cam.y, 0.0001);
        }
    } else if( world.y < m_WaterLevel ) {
        under = total * (m_WaterLevel - world.y) / max(cam.y - world.y, 0.0001);
    }
    if( under <= 0.0 ) {
        gl_FragColor = color;
        return;
    }

    float unfocus = clamp(under / max(m_BlurDistance, 0.0001), 0.0, 1.0);
    float attenuation = clamp(under / max(m_AttenuationDistance, 0.0001), 0.0, 1.0);
    // Darker the deeper the seen point lies below the surface
    float below = max(m_WaterLevel - world.y, 0.0);
    float brightness = clamp(1.0 - below / max(m_AttenuationDistance, 0.0001), 0.2, 1.0);

    // Nine taps, spread wider the more unfocused the pixel is
    vec2 o = m_PixelSize * unfocus * m_BlurScale * 4.0;
    vec4 sum = color;
    sum += getColor(m_Texture, texCoord + vec2( o.x, 0.0));
    sum += getColor(m_Texture, texCoord + vec2(-o.x, 0.0));
    sum += getColor(m_Texture, texCoord + vec2(0.0,  o.y));
    sum += getColor(m_Texture, texCoord + vec2(0.0, -o.y));
    sum += getColor(m_Texture, texCoord + vec2( o.x,  o.y));
    sum += getColor(m_Texture, texCoord + vec2(-o.x,  o.y));
    sum += getColor(m_Texture, texCoord + vec2( o.x, -o.y));
    sum += getColor(m_Texture, texCoord + vec2(-o.x, -o.y));
    vec4 blurred = sum / 9.0;

#if defined(DEBUG_UNFOCUS)
    gl_FragColor = vec4(vec3(unfocus), 1.0);
#elif defined(DEBUG_BRIGHTNESS)
    gl_FragColor = vec4(vec3(brightness), 1.0);
#elif defined(DEBUG_ATTENUATION)
    gl_FragColor = vec4(vec3(attenuation), 1.0);
#else
    vec3 result = mix(blurred.rgb, m_WaterColor.rgb, attenuation) * brightness;
    gl_FragColor = vec4(result, color.a);
#endif
}
