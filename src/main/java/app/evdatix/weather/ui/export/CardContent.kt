/*
 * Draws a fixed 360 by 450 dp share card in Compose from theme colors and the strings and icon
 * held in a CardSnapshot. ShareCard stacks a 252 dp hero area (optional blurred image, two
 * gradient overlays, then text) above a flat body (update time, three metric tiles, a text block
 * and a QR image). The QR bitmap comes from CardExporter.buildQr and is kept with remember, so
 * recomposition reuses it instead of rebuilding it. MetricTile is private and is called only for
 * the three tiles in the body.
 */
package app.evdatix.weather.ui.export

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.ui.theme.WeatherTheme

/**
 * The share card itself: a hero section with the place and temperature over an optional blurred
 * image, followed by a flat body with metric tiles and a QR code, recomposed from the
 * [CardSnapshot].
 *
 * @param snapshot pre-formatted text/icon for the card
 * @param bitmap   optional hero image, shown blurred; when null only the scrims over the base surface show
 */
@Composable
fun ShareCard(
    snapshot: CardSnapshot,
    bitmap: ImageBitmap?,
    modifier: Modifier = Modifier,
) {
    val colors = WeatherTheme.colors
    // remember has no keys, so buildQr runs on the first composition only and the same bitmap is
    // reused while this card stays in composition; the QR does not depend on the snapshot.
    val qr = remember { CardExporter.buildQr().asImageBitmap() }
    // Only the top corners are rounded, so the hero's square bottom edge meets the body without a
    // visible seam.
    val heroShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // The hero takes 252 dp. The body below fills the rest, 450 - 252 = 198 dp, because a Column
    // hands each later child only the height that is left.
    Column(
        modifier = modifier
            .width(360.dp)
            .height(450.dp)
            .clip(WeatherTheme.shapes.card)
            .background(colors.bgBase)
            .border(1.dp, colors.borderBase, WeatherTheme.shapes.card),
    ) {
        // ── Hero (image + scrims) ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(252.dp)
                .clip(heroShape),
        ) {
            // With no image, the hero still shows both overlays over the card's bgBase, so the
            // layout and text positions do not change.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().blur(2.dp),
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.Low,
                )
            }
            // Vertical scrim fading into the base background.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to colors.bgBase.copy(alpha = 0.22f),
                            0.55f to colors.bgBase.copy(alpha = 0.62f),
                            1f to colors.bgBase.copy(alpha = 0.96f),
                        ),
                    ),
            )
            // Accent radial bloom in the top-left.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                colors.accentPrimary.copy(alpha = 0.18f),
                                Color.Transparent,
                            ),
                            center = Offset(40f, 40f),
                            radius = 520f,
                        ),
                    ),
            )
            // Eyebrow, place and temperature
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
            ) {
                // Top row: the fixed title on the left and the coordinates pushed to the right
                // edge; coordsText is limited to one line with no ellipsis, so a long value is cut
                // off.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Flame Weather",
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The weighted spacer takes all the free width, which pushes the coordinates
                    // against the right padding.
                    Spacer(Modifier.weight(1f))
                    Text(
                        snapshot.coordsText,
                        color = colors.textSecondary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.height(18.dp))
                // Two lines at 31 sp line height cap the place name at about 62 sp of height, so a
                // long name is ellipsized rather than pushing the temperature row out of the hero.
                Text(
                    snapshot.placeName,
                    color = colors.textPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 31.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    snapshot.placeMeta,
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The weighted spacer takes the leftover height of the 224 dp content area (252
                // minus 2 × 14 padding), which pins the temperature row to the bottom of the hero.
                Spacer(Modifier.weight(1f))
                // Bottom alignment lines the children up by their bottom edges, so the small unit
                // text needs its own bottom padding to sit higher beside the large temperature.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        snapshot.tempText,
                        color = colors.textPrimary,
                        fontSize = 64.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-3).sp,
                    )
                    // The 13 dp bottom padding lifts the 18 sp unit up from the shared bottom edge
                    // so that it sits next to the upper part of the 64 sp temperature.
                    Text(
                        snapshot.unitText,
                        color = colors.textSecondary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 3.dp, bottom = 13.dp),
                    )
                    // Pushes the condition icon and text to the right end of the temperature row.
                    Spacer(Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = snapshot.conditionIcon,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.accentPrimary,
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            snapshot.conditionText,
                            color = colors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // ── Flat body: metrics + QR call to action ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bgBase)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Column {
                // align(Alignment.End) right-aligns only this line inside the column; the tiles
                // and the QR row still start at the left.
                Text(
                    snapshot.updatedText,
                    color = colors.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.End),
                )
                Spacer(Modifier.height(8.dp))
                // Body content width is 360 - 2 × 16 = 328 dp; after two 8 dp gaps each of the
                // three equally weighted tiles gets (328 - 16) / 3 = 104 dp.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tile order is fixed as humidity, wind, pressure; each pairs a fixed icon
                    // with the snapshot's label and value.
                    MetricTile(Icons.Default.WaterDrop, snapshot.humidityLabel, snapshot.humidityText, Modifier.weight(1f))
                    MetricTile(Icons.Default.Air, snapshot.windLabel, snapshot.windText, Modifier.weight(1f))
                    MetricTile(Icons.Default.Compress, snapshot.pressureLabel, snapshot.pressureText, Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted text column takes the width the QR box leaves: 328 - 12 - 76 =
                    // 240 dp.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            snapshot.scanHint,
                            color = colors.textSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 14.sp,
                        )
                        Spacer(Modifier.height(5.dp))
                        Text(
                            "share.example/card",
                            color = colors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            snapshot.copyright,
                            color = colors.textSecondary,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // The 5 dp padding inside the 76 dp box leaves a 66 dp square for the QR
                    // image, with a light margin around it.
                    Box(
                        modifier = Modifier
                            .size(76.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xFFFAFAFF)) // near-white backing for the QR code
                            .padding(5.dp),
                    ) {
                        // FilterQuality.None scales without smoothing, so the QR modules keep hard
                        // edges when stretched to fit the box.
                        Image(
                            bitmap = qr,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            filterQuality = FilterQuality.None,
                        )
                    }
                }
            }
        }
    }
}

/** Minimal in-card metric tile. */
@Composable
private fun MetricTile(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    val colors = WeatherTheme.colors
    // The same 18 dp rounded shape is used for the clip and for the border, so the border follows
    // the clipped corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.cardBg)
            .border(1.dp, colors.borderBase, RoundedCornerShape(18.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.accentPrimary,
            )
            Spacer(Modifier.width(4.dp))
            // Of the 104 dp tile width, 20 dp goes to padding and 16 dp to the icon and gap,
            // leaving about 68 dp before the label is ellipsized.
            Text(
                label,
                color = colors.textSecondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(3.dp))
        // The value also stays on one line and is ellipsized, so a long value cannot make one tile
        // taller than the others.
        Text(
            value,
            color = colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
